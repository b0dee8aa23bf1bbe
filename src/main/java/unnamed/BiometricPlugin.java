/*
 * Bridges method-channel calls to Android platform features: lock-screen and biometric
 * authentication, Android Keystore key operations, a VPN-based app firewall service, USB state
 * watching, window and clipboard privacy options, and a list of enabled accessibility services.
 * onMethodCall dispatches on the method name and answers each call through its Result. Some calls
 * are answered at once. Others are answered later from a background executor, a prompt callback or
 * an activity result. Calls that wait on the user are parked in pendingAuth or pendingFirewall.
 * dispose answers or releases that state, unregisters the USB receiver and shuts down the
 * executor.
 */
package unnamed;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.biometrics.BiometricPrompt;
import android.net.VpnService;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.PersistableBundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;
import android.view.accessibility.AccessibilityManager;

import com.syririo.larimar.AppFirewallService;
import com.syririo.larimar.R;

import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.crypto.SecretKey;

public final class BiometricPlugin implements CallHandler {
    public Activity activity;
    public ChannelEndpoint channel;
    public Object binding;
    /**
     * The one authentication waiting for an answer, or null. A new systemAuthenticate is refused
     * with "busy" while this is set, and dispose answers it with "canceled".
     */
    public AuthRequest pendingAuth;
    /**
     * The registered USB-state receiver, or null when not watching. Both watchUsb and dispose
     * clear this field before unregistering.
     */
    public UsbStateReceiver usbReceiver;
    /**
     * The Result of a firewallPrepare call waiting on the VPN consent dialog. A newer call answers
     * the older one with false before taking its place.
     */
    public Result pendingFirewall;
    /**
     * Runs key, app-list and device-threat work off the calling thread, and is shut down in
     * dispose.
     */
    public ExecutorService executor;

    /**
     * Reads the "alias" argument. A missing or non-String value fails with "failed" and one
     * message, and an empty string fails with "failed" and a different message, so callers can
     * tell the two cases apart.
     */
    public static String requireAlias(MethodCall call) throws PluginException {
        Object alias = call.argument("alias");
        String s = alias instanceof String ? (String) alias : null;
        if (s == null) {
            throw new PluginException("failed", "missing or wrong argument: alias");
        }
        if (s.length() == 0) {
            throw new PluginException("failed", "empty alias");
        }
        return s;
    }

    /**
     * Formats an exception as its class name and message. For example, an IllegalStateException
     * with message "boom" gives "java.lang.IllegalStateException: boom", and a null message prints
     * as "null".
     */
    public static String describe(Exception ex) {
        return ex.getClass().getName() + ": " + ex.getMessage();
    }

    /**
     * Queues producer on the executor, and BackgroundCall delivers the outcome to result. Only
     * systemKeyUnwrap builds its BackgroundCall directly, passing true instead of false for the
     * last flag.
     */
    public static void runAsync(
            BiometricPlugin plugin,
            Result result,
            Producer producer
    ) {
        plugin.executor.execute(new BackgroundCall(producer, plugin, result, false));
    }

    /**
     * Loads the Android Keystore on every call, looks the alias up with no password and hands the
     * SecretKey to keyAction, returning its value. Failures become PluginExceptions with a code
     * the caller can act on: "unavailable" when no secret key exists under the alias,
     * "not_authenticated" or "invalidated" for those key-state exceptions, and "failed" otherwise.
     */
    public static Object useKey(String alias, KeyOperation keyAction) {
        try {
            try {
                KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
                keystore.load(null);
                Key key = keystore.getKey(alias, null);
                SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
                if (secretKey == null) {
                    throw new PluginException("unavailable", "no key: ".concat(alias));
                }
                return keyAction.apply(secretKey);
            } catch (PluginException ex) {
                // A PluginException, whether from the lookup above or from keyAction, already
                // carries its code. It is rethrown unchanged so it does not fall into the generic
                // handler below.
                throw ex;
            } catch (UserNotAuthenticatedException ex) {
                throw new PluginException("not_authenticated", describe(ex));
            } catch (KeyPermanentlyInvalidatedException ex) {
                throw new PluginException("invalidated", describe(ex));
            } catch (Exception ex) {
                // Walk the cause chain to find the underlying key state
                CauseStep step = new CauseStep(3);
                SecurityReportTask seed = new SecurityReportTask(2, ex);
                ChainSequence chain = new ChainSequence(seed, step, 2);
                Iterator iterator = new SequenceWrapper(chain).iterator();
                String code;
                // The first UserNotAuthenticatedException or KeyPermanentlyInvalidatedException
                // met in the sequence picks the code. When the sequence ends without either, the
                // code is "failed". The message always describes the outer exception ex.
                while (true) {
                    if (!iterator.hasNext()) {
                        code = "failed";
                        break;
                    }
                    Throwable e = (Throwable) iterator.next();
                    if (e instanceof UserNotAuthenticatedException) {
                        code = "not_authenticated";
                        break;
                    }
                    if (e instanceof KeyPermanentlyInvalidatedException) {
                        code = "invalidated";
                        break;
                    }
                }
                throw new PluginException(code, describe(ex));
            }
        } catch (Throwable th) {
            // rethrow lets the checked PluginException leave this method without a throws clause.
            throw rethrow(th);
        }
    }

    /**
     * Returns true when AppFirewallService is declared for this package. getServiceInfo throws
     * NameNotFoundException for an undeclared component, which maps to false. installedApps,
     * firewallPrepare and firewallStart check this first.
     */
    public boolean hasFirewallService() {
        Activity activity = this.activity;
        ComponentName componentName = new ComponentName(activity, AppFirewallService.class);
        try {
            activity.getPackageManager().getServiceInfo(componentName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }

    }

    public void dispose() {
        // Detaching the handler first stops new calls from arriving while the remaining state is
        // torn down.
        this.channel.setHandler(null);
        UsbStateReceiver usbReceiver = this.usbReceiver;
        if (usbReceiver != null) {
            this.usbReceiver = null;
            try {
                // Unregister failures are ignored. The field is already cleared, so this receiver
                // is not tried again.
                this.activity.getApplicationContext().unregisterReceiver(usbReceiver);
            } catch (Exception ignore) {
            }
        }
        AuthRequest authRequest = this.pendingAuth;
        if (authRequest != null) {
            this.pendingAuth = null;
            // The waiting caller gets "canceled" before the prompt is cancelled. The field is
            // cleared first, so pendingAuth no longer refers to this request when the cancellation
            // runs.
            authRequest.result.error("canceled", "activity destroyed", null);
            CancellationSignal cancellationSignal = authRequest.cancellation;
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
            }

        }
        // shutdown stops new tasks from being accepted, while tasks already queued still run.
        this.executor.shutdown();
    }

    /**
     * Dispatches on call.method and answers through result. Argument errors are thrown as
     * PluginException rather than sent through result, and method names that no case handles end
     * in notImplemented.
     */
    public void onMethodCall(MethodCall call, Result result) throws PluginException {
        // This shared empty answer is used for installedApps when there is no firewall service,
        // and for screenReaders when the accessibility manager is missing or listing fails.
        Iterable empty = Collections.EMPTY_LIST;
        switch (call.method) {
            case "deviceSecure": {
                KeyguardManager km = this.activity.getSystemService(KeyguardManager.class);
                // A missing KeyguardManager counts as not secure.
                result.success(km != null && km.isDeviceSecure());
                return;
            }
            case "systemAuthenticate": {
                // A missing title or subtitle defaults to empty. An empty title is replaced by the
                // app name below, and an empty subtitle is left out of the prompt.
                String title = (String) call.argument("title");
                if (title == null) {
                    title = "";
                }
                String subtitle = (String) call.argument("subtitle");
                if (subtitle == null) {
                    subtitle = "";
                }
                Activity a = this.activity;
                // Only one authentication may be pending. A second call while one waits fails with
                // "busy" rather than replacing the first.
                if (this.pendingAuth != null) {
                    result.error("failed", "busy", null);
                    return;
                }
                KeyguardManager km = a.getSystemService(KeyguardManager.class);
                if (km == null || !km.isDeviceSecure()) {
                    result.error("unavailable", "no secure lock screen", null);
                    return;
                }
                if (title.length() == 0) {
                    // App name in the locale chosen in the app's settings
                    String tag = a.getSharedPreferences("larimar_ui", Context.MODE_PRIVATE).getString("locale", "");
                    if (tag == null) {
                        tag = "";
                    }
                    Context context;
                    if (tag.length() == 0) {
                        context = a;
                    } else {
                        Configuration configuration = new Configuration(a.getResources().getConfiguration());
                        configuration.setLocale(Locale.forLanguageTag(tag));
                        context = a.createConfigurationContext(configuration);
                    }
                    title = context.getString(R.string.app_name);
                }
                AuthRequest request = new AuthRequest(result);
                // The request is stored before the prompt or intent starts so the answer can be
                // matched to it. Each failure path below first checks that the field still holds
                // this request, so a request already answered or replaced is not answered twice.
                this.pendingAuth = request;
                try {
                    // Android 10 (Q) and later use BiometricPrompt. Older versions fall back to
                    // the keyguard's confirm-credential screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        showBiometricPrompt(request, title, subtitle);
                        return;
                    }
                    Intent intent = km.createConfirmDeviceCredentialIntent(title, subtitle);
                    // createConfirmDeviceCredentialIntent returns null when no secure lock screen
                    // is set.
                    if (intent == null) {
                        if (this.pendingAuth != request) return;
                        this.pendingAuth = null;
                        result.error("unavailable", "no secure lock screen", null);
                    } else {
                        // This flag is set only on the credential-screen path, so this request can
                        // be told apart from a prompt-based one.
                        request.usesIntent = true;
                        // request code of the device credential confirmation
                        a.startActivityForResult(intent, 24257);
                    }
                    return;
                } catch (Exception ex) {
                    if (this.pendingAuth != request) return;
                    this.pendingAuth = null;
                    request.result.error("failed", describe(ex), null);
                    return;
                }
            }
            case "systemKeyCreate": {
                // Key creation and deletion both run on the executor through KeyManageTask, with
                // mode 0 here and mode 1 in systemKeyDelete.
                String alias = requireAlias(call);
                runAsync(this, result, new KeyManageTask(this, alias, 0));
                return;
            }
            case "systemKeyWrap": {
                String alias = requireAlias(call);
                Object data = call.argument("data");
                // Only a byte[] is accepted. Any other type, such as a list of numbers, fails as a
                // missing or wrong argument.
                byte[] bytes = data instanceof byte[] ? (byte[]) data : null;
                if (bytes == null) {
                    throw new PluginException("failed", "missing or wrong argument: data");
                }
                runAsync(this, result, new KeyCipherTask(this, alias, bytes, 0));
                return;
            }
            case "systemKeyUnwrap": {
                String alias = requireAlias(call);
                Object data = call.argument("data");
                byte[] bytes = data instanceof byte[] ? (byte[]) data : null;
                if (bytes == null) {
                    throw new PluginException("failed", "missing or wrong argument: data");
                }
                // This uses the same KeyCipherTask as wrap but with mode 1. The BackgroundCall is
                // built here with its last flag set to true instead of going through runAsync.
                this.executor.execute(new BackgroundCall(new KeyCipherTask(this, alias, bytes, 1), this, result, true));
                return;
            }
            case "systemKeyDelete": {
                String alias = requireAlias(call);
                runAsync(this, result, new KeyManageTask(this, alias, 1));
                return;
            }
            case "installedApps": {
                // Without the firewall service, the app list is answered at once with an empty
                // list.
                if (hasFirewallService()) {
                    runAsync(this, result, new SecurityReportTask(0, this));
                    return;
                }
                result.success(empty);
                return;
            }
            case "watchUsb": {
                Object on = call.argument("on");
                Boolean enabled = on instanceof Boolean ? (Boolean) on : null;
                if (enabled == null) {
                    throw new PluginException("failed", "missing or wrong argument: on");
                }
                UsbStateReceiver current = this.usbReceiver;
                // Turning on does nothing when a receiver is already registered, and turning off
                // does nothing when none is. Both cases still answer success.
                if (enabled) {
                    if (current == null) {
                        UsbStateReceiver receiver = new UsbStateReceiver(new PluginCallback(0, this));
                        IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_STATE");
                        Activity a = this.activity;
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // From Android 13 (TIRAMISU), a receiver registered at runtime
                                // must state its export mode. RECEIVER_NOT_EXPORTED keeps
                                // broadcasts from other apps out.
                                a.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                a.getApplicationContext().registerReceiver(receiver, filter);
                            }
                            // The receiver is stored only after registration succeeds. If
                            // registration fails, the field stays null and the call still reports
                            // success.
                            this.usbReceiver = receiver;
                        } catch (Exception ignore) {
                        }
                    }
                } else if (current != null) {
                    this.usbReceiver = null;
                    try {
                        this.activity.getApplicationContext().unregisterReceiver(current);
                    } catch (Exception ignore) {
                    }
                }
                result.success(null);
                return;
            }
            case "firewallPrepare": {
                if (!hasFirewallService()) {
                    result.error("unavailable", "no firewall", null);
                    return;
                }
                Activity a = this.activity;
                Intent intent;
                try {
                    // VpnService.prepare returns null when the app already holds VPN consent, so
                    // the answer is true without showing a dialog.
                    intent = VpnService.prepare(a);
                } catch (Exception ex) {
                    throw new PluginException("unavailable", describe(ex));
                }
                if (intent == null) {
                    result.success(Boolean.TRUE);
                    return;
                }
                Result old = this.pendingFirewall;
                if (old != null) {
                    // A caller still waiting on an earlier consent dialog is answered false so it
                    // is not left hanging.
                    old.success(Boolean.FALSE);
                }

                this.pendingFirewall = result;
                try {
                    // request code of the VPN consent dialog
                    a.startActivityForResult(intent, 24258);
                } catch (Exception ex) {
                    // Clearing the slot keeps a failed launch from leaving behind a Result that
                    // nothing will answer.
                    this.pendingFirewall = null;
                    throw new PluginException("unavailable", describe(ex));
                }
                return;
            }
            case "firewallStart": {
                if (!hasFirewallService()) {
                    result.error("unavailable", "no firewall", null);
                    return;
                }
                Activity a = this.activity;
                Object packages = call.argument("packages");
                List list = packages instanceof List ? (List) packages : null;
                if (list == null) {
                    throw new PluginException("failed", "missing or wrong argument: packages");
                }
                // The list is copied into an ArrayList, as putStringArrayListExtra requires.
                Intent intent = new Intent(a, AppFirewallService.class).putStringArrayListExtra("packages", new ArrayList(list));
                a.startForegroundService(intent);
                // True is answered as soon as the foreground service start is requested, not once
                // the firewall is running.
                result.success(Boolean.TRUE);
                return;
            }
            case "firewallStop": {
                Context a = this.activity;
                // The saved package list is removed first, so it is gone even when no STOP action
                // is sent below.
                a.getSharedPreferences("larimar_firewall", Context.MODE_PRIVATE).edit().remove("packages").apply();

                if (!AppFirewallService.allowedPackages.isEmpty()) {
                    a.startService(new Intent(a, AppFirewallService.class).setAction("com.syririo.larimar.firewall.STOP"));
                }
                result.success(null);
                return;
            }
            case "firewallBlocked": {
                result.success(AppFirewallService.allowedPackages);
                return;
            }

            case "setCaptureShield": {
                Object on = call.argument("on");
                Boolean enabled = on instanceof Boolean ? (Boolean) on : null;
                if (enabled == null) {
                    throw new PluginException("failed", "missing or wrong argument: on");
                }
                // Window flags must be changed on the UI thread. The result echoes the requested
                // value without waiting for the change to apply.
                this.activity.runOnUiThread(new WindowFlagTask(enabled, this));
                result.success(enabled);
                return;
            }
            case "deviceThreats": {
                runAsync(this, result, new SecurityReportTask(1, this));
                return;
            }
            case "hideRecents": {
                Object on = call.argument("on");
                Boolean enabled = on instanceof Boolean ? (Boolean) on : null;
                if (enabled == null) {
                    throw new PluginException("failed", "missing or wrong argument: on");
                }
                int sdk = Build.VERSION.SDK_INT;
                // The setting is applied only on Android 13 (TIRAMISU) and later, and the answer
                // tells whether it was. For example, on Android 12 the answer is false and nothing
                // changes.
                if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    this.activity.runOnUiThread(new WindowFlagTask(this, enabled, 1));
                }
                result.success(sdk >= Build.VERSION_CODES.TIRAMISU);
                return;
            }
            case "copySensitive": {
                Object text = call.argument("text");
                String s = text instanceof String ? (String) text : null;
                if (s == null) {
                    throw new PluginException("failed", "missing or wrong argument: text");
                }
                Activity a = this.activity;
                // App name in the locale chosen in the app's settings
                String tag = a.getSharedPreferences("larimar_ui", Context.MODE_PRIVATE).getString("locale", "");
                if (tag == null) {
                    tag = "";
                }
                Context context;
                if (tag.length() == 0) {
                    context = a;
                } else {
                    Configuration configuration = new Configuration(a.getResources().getConfiguration());
                    configuration.setLocale(Locale.forLanguageTag(tag));
                    context = a.createConfigurationContext(configuration);
                }
                // The clip label is the app name, localized the same way as the authentication
                // title.
                String label = context.getString(R.string.app_name);
                ClipData clip = ClipData.newPlainText(label, s);
                ClipDescription description = clip.getDescription();
                PersistableBundle bundle = new PersistableBundle();
                // Android 13 and later read this extra to hide the copied text in the clipboard
                // preview.
                bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
                description.setExtras(bundle);
                ClipboardManager clipboardManager = a.getSystemService(ClipboardManager.class);
                clipboardManager.setPrimaryClip(clip);
                result.success(null);
                return;
            }
            case "screenReaders": {
                Activity a = this.activity;
                Object readers;
                try {
                    AccessibilityManager accessibilityManager = a.getSystemService(AccessibilityManager.class);
                    if (accessibilityManager != null) {
                        PackageManager packageManager = a.getPackageManager();
                        // Services of every feedback type are listed.
                        List<AccessibilityServiceInfo> enabledAccessibilityServiceList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
                        // A null list from the manager is treated as empty.
                        Iterable<AccessibilityServiceInfo> accessibilityInfoList = enabledAccessibilityServiceList == null ? Collections.emptyList() : enabledAccessibilityServiceList;
                        ArrayList accessibilityServiceList = new ArrayList();
                        for (AccessibilityServiceInfo accessibilityServiceInfo : accessibilityInfoList) {
                            Map map = null;
                            // Services missing resolve info, service info or a package name are
                            // skipped rather than reported.
                            if (accessibilityServiceInfo != null) {
                                ResolveInfo resolveInfo = accessibilityServiceInfo.getResolveInfo();
                                if (resolveInfo != null) {
                                    ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                                    if (serviceInfo != null) {
                                        String packageName = serviceInfo.packageName;
                                        if (packageName != null) {
                                            String label;
                                            try {
                                                CharSequence appLabel = resolveInfo.loadLabel(packageManager);
                                                label = appLabel != null ? appLabel.toString() : null;
                                            } catch (Exception ignore) {
                                                label = null;
                                            }
                                            ApplicationInfo applicationInfo = serviceInfo.applicationInfo;
                                            // Without applicationInfo the flags default to 0, so
                                            // the service is reported as not a system app.
                                            int flags = applicationInfo != null ? applicationInfo.flags : 0;
                                            // A null or empty label falls back to the package
                                            // name, so the label in each entry is never null.
                                            String finalLabel = label == null || label.length() == 0 ? packageName : label;
                                            map = MapBuilder.mapOf(new KeyValue[]{
                                                    new KeyValue("label", finalLabel),
                                                    new KeyValue("package", packageName),
                                                    new KeyValue("system", (flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                                            });
                                        }

                                    }

                                }
                            }

                            if (map != null) {
                                accessibilityServiceList.add(map);
                            }
                        }
                        readers = accessibilityServiceList;
                    } else {
                        readers = empty;
                    }
                } catch (Exception ignore) {
                    readers = empty;
                }

                result.success(readers);
                return;
            }
            default:
                break;
        }
        result.notImplemented();
    }

    /**
     * Shows a BiometricPrompt that also accepts the device credential, and its outcome goes to
     * AuthCallback on the main thread. The CancellationSignal is stored on the request so dispose
     * can cancel the prompt.
     */
    public void showBiometricPrompt(AuthRequest request, String title, String subtitle) {
        BiometricCompat.ensureLoaded();
        Activity activity = this.activity;
        BiometricPrompt.Builder builder = BiometricCompat.newBuilder(activity)
                .setTitle(title);
        if (subtitle.length() > 0) {
            // An empty subtitle is left unset rather than shown as blank.
            SubtitleCompat.setSubtitle(builder, subtitle);
        }
        // Android 11 (R) and later use one helper to allow the device credential, and earlier
        // versions use another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            AuthenticatorsCompat.allowDeviceCredential(builder);
        } else {
            CredentialCompat.allowDeviceCredential(builder);
        }
        CancellationSignal cancellationSignal = new CancellationSignal();
        request.cancellation = cancellationSignal;
        builder.build().authenticate(cancellationSignal, activity.getMainExecutor(), new AuthCallback(this, request));
    }

    /**
     * Generic erasure means the cast is never checked, so any Throwable, checked or not, is thrown
     * as is. The RuntimeException return type only lets callers write throw rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
