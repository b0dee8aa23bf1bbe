/*
 * Builds one of two reports, chosen by type. Type 0 gives a list of maps, one for each other
 * installed app that requests internet access. Type 1 gives one map of device and process
 * integrity signals: root traces, hooking frameworks, debugging, adb and USB state, bootloader
 * lock, storage encryption, whether the signing certificate matches, and the security patch level.
 * Both reports take their Context from a BiometricPlugin passed as argument. Most probes catch
 * their own failures, so a failing check leaves its field at a default and the rest of the report
 * still runs. Any other type returns argument itself, cast to Exception.
 */
package unnamed;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Both fields are final and set only by the constructor, so a given task always yields the same
 * kind of report.
 */
public final class SecurityReportTask implements Producer {
    /**
     * 0 selects the app list and 1 the integrity report; every other value falls through to the
     * default branch.
     */
    public final int type;
    /**
     * Must be a BiometricPlugin for types 0 and 1 and an Exception otherwise; any other type makes
     * the cast in run throw ClassCastException.
     */
    public final Object argument;

    public SecurityReportTask(int type, Object argument) {
        this.type = type;
        this.argument = argument;
    }

    /**
     * Case 0 returns an empty list on any Exception. Case 1 has no outer catch, so an exception
     * from an unguarded step, such as the BiometricPlugin cast or a property read, propagates to
     * the caller.
     */
    @Override
    public final Object run() {
        // Shared immutable empty list, returned as the case 0 fallback and used for missing
        // signatures in case 1; nothing may be added to it.
        List empty = Collections.EMPTY_LIST;
        switch (type) {
            case 0: {
                // Installed apps (other than this one) that request internet access.
                Context activity = ((BiometricPlugin) argument).activity;
                PackageManager packageManager = activity.getPackageManager();
                try {
                    // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
                    Iterable<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
                    List apps = new ArrayList();
                    Iterator<PackageInfo> i = packages.iterator();
                    while (i.hasNext()) {
                        PackageInfo packageInfo = i.next();
                        String packageName = packageInfo.packageName;
                        // Stays null for skipped packages: this app, packages with no INTERNET
                        // request, and packages without applicationInfo. Only complete entries
                        // reach the list.
                        Map entry = null;
                        if (packageName != null && !packageName.equals(activity.getPackageName())) {
                            String[] requestedPermissions = packageInfo.requestedPermissions;
                            if (requestedPermissions != null && ArrayUtils.contains(requestedPermissions, "android.permission.INTERNET")) {
                                ApplicationInfo application = packageInfo.applicationInfo;
                                if (application != null) {
                                    String label;
                                    // Falls back to the package name when loadLabel throws; the
                                    // empty-label check below covers a label that loads but is
                                    // blank.
                                    try {
                                        label = application.loadLabel(packageManager).toString();
                                    } catch (Exception ignored) {
                                        label = packageName;
                                    }
                                    if (label.length() == 0) {
                                        label = packageName;
                                    }
                                    KeyValue labelEntry = new KeyValue("label", label);
                                    KeyValue packageEntry = new KeyValue("package", packageName);
                                    // True when the FLAG_SYSTEM bit is set in the app's flags,
                                    // which marks apps installed on the system image.
                                    Boolean system = (application.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                                    entry = MapBuilder.mapOf(new KeyValue[]{labelEntry, packageEntry, new KeyValue("system", system)});
                                }
                            }
                        }
                        if (entry != null) {
                            apps.add(entry);
                        }
                    }
                    return apps;
                } catch (Exception ignored) {
                    return empty;
                }
            }
            case 1: {
                BiometricPlugin plugin = (BiometricPlugin) argument;
                // The application context serves the receiver registration, the settings reads,
                // the policy service and the package lookups below.
                Context context = plugin.activity.getApplicationContext();
                // Read from this app's own ApplicationInfo.
                boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                // Collects plain-string markers in check order: each su or framework path that
                // exists, then test-keys, then the two property markers. A path whose check
                // throws, for example with SecurityException, simply counts as absent.
                List rootSigns = new ArrayList();
                for (String path : Arrays.asList(new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/data/adb/magisk", "/data/adb/ksu", "/data/adb/ap", "/sbin/.magisk", "/cache/.disable_magisk"})) {
                    try {
                        if (new File(path).exists()) {
                            rootSigns.add(path);
                        }
                    } catch (Exception ignored) {
                    }
                }
                String tags = Build.TAGS;
                if (tags != null && StringUtils.contains(tags, "test-keys")) {
                    rootSigns.add("test-keys");
                }
                String roDebuggable = SystemUtils.getSystemProperty("ro.debuggable");
                // Objects.equals treats a null property value as no match, so a missing property
                // adds no marker.
                if (Objects.equals(roDebuggable, "1")) {
                    rootSigns.add("ro.debuggable=1");
                }
                String roSecure = SystemUtils.getSystemProperty("ro.secure");
                if (Objects.equals(roSecure, "0")) {
                    rootSigns.add("ro.secure=0");
                }
                // May hold repeats, for example one entry per matching Frida thread; duplicates
                // are removed when hooks is built.
                List findings = new ArrayList();
                // Libraries mapped into this process that belong to known hooking frameworks.
                try {
                    BufferedReader mapsReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/self/maps")), StandardCharsets.UTF_8), 8192);
                    try {
                        // Lines are lowercased so matching ignores case. The loop stops at the
                        // first matching line, so at most one maps finding is recorded. Frida
                        // names are tested first, so a line naming both Frida and Xposed records
                        // frida-maps.
                        for (Iterator<String> mapsLines = new LineIterable(new LineReader(0, mapsReader)).iterator(); mapsLines.hasNext(); ) {
                            String line = mapsLines.next().toLowerCase(Locale.ROOT);
                            if (!StringUtils.contains(line, "frida") && !StringUtils.contains(line, "gum-js")) {
                                if (StringUtils.contains(line, "libsubstrate")) {
                                    findings.add("substrate");
                                    break;
                                } else if (StringUtils.contains(line, "lspd") || StringUtils.contains(line, "xposed") || StringUtils.contains(line, "edxp")) {
                                    findings.add("xposed-maps");
                                    break;
                                }
                            } else {
                                findings.add("frida-maps");
                                break;
                            }
                        }
                    } catch (Throwable t) {
                        // The reader and the failure go to IoUtils.closeFinally, and the failure
                        // is rethrown. An Exception then reaches the outer catch, so this check
                        // adds nothing.
                        IoUtils.closeFinally(mapsReader, t);
                        throw t;
                    }
                    // On the normal path the reader is closed here, and a close failure is
                    // ignored.
                    try {
                        mapsReader.close();
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                }
                // Thread names used by Frida's agent.
                try {
                    File taskDir = new File("/proc/self/task");
                    File[] tasks = taskDir.listFiles();
                    if (tasks != null) {
                        for (File task : tasks) {
                            // Stays empty when the comm file can't be read, and empty matches none
                            // of the names below.
                            String threadName = "";
                            try {
                                threadName = StringUtils.trim(FileUtils.readText(new File(task, "comm"))).toString();
                            } catch (Exception ignored) {
                            }
                            if (Objects.equals(threadName, "gum-js-loop") || Objects.equals(threadName, "gmain") || Objects.equals(threadName, "gdbus") || StringUtils.startsWith(threadName, "frida")) {
                                // Each matching thread adds its own entry with its name, so two
                                // Frida threads give two findings.
                                findings.add("frida-thread:" + threadName);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // A socket listening on port 0x69A2 (27042).
                try {
                    // The IPv4 table is read before the IPv6 table, and the loop stops at the
                    // first table that shows a listener.
                    for (String tcpPath : Arrays.asList(new String[]{"/proc/net/tcp", "/proc/net/tcp6"})) {
                        BufferedReader tcpReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(tcpPath)), StandardCharsets.UTF_8), 8192);
                        boolean listening = false;
                        try {
                            Iterator<String> tcpLines = new LineIterable(new LineReader(0, tcpReader)).iterator();
                            while (tcpLines.hasNext()) {
                                String socketLine = tcpLines.next();
                                // Each row gives the local address as hex IP:PORT, followed by a
                                // space, and state 0A is the kernel's TCP LISTEN code. A row must
                                // contain both to count.
                                if (StringUtils.contains(socketLine, ":69A2 ") && StringUtils.contains(socketLine, " 0A ")) {
                                    listening = true;
                                    break;
                                }
                            }
                        } catch (Throwable t) {
                            IoUtils.closeFinally(tcpReader, t);
                            throw t;
                        }
                        tcpReader.close();
                        if (listening) {
                            findings.add("frida-port");
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
                // Class.forName succeeds only if the class can be loaded through this app's class
                // loader. The first hit adds a single xposed-class entry. Throwable is caught, so
                // missing classes and linkage errors both count as absent.
                for (String className : Arrays.asList(new String[]{"de.robv.android.xposed.XposedBridge", "org.lsposed.lspd.core.Main"})) {
                    try {
                        Class.forName(className);
                        findings.add("xposed-class");
                        break;
                    } catch (Throwable ignored) {
                    }
                }
                // LinkedHashSet drops duplicates and keeps first-seen order; for example
                // frida-maps, frida-thread:gmain, frida-thread:gmain becomes frida-maps,
                // frida-thread:gmain.
                List hooks = CollectionUtils.toList(new LinkedHashSet(findings));
                Intent usbIntent = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // With a null receiver, registerReceiver only returns the current sticky
                        // USB_STATE intent and registers nothing. API 33 added the flags overload.
                        usbIntent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"), Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        usbIntent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
                    }
                } catch (Exception ignored) {
                }
                KeyValue usbState;
                // With no sticky intent, or after a failed registration, both usbConnected and
                // usbData report false.
                if (usbIntent == null) {
                    usbState = new KeyValue(Boolean.FALSE, Boolean.FALSE);
                } else {
                    usbState = SystemUtils.readUsbState(usbIntent);
                }
                // Reports true if a debugger is already connected or the process is waiting for
                // one.
                Boolean debuggerAttached = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
                KeyValue debuggerEntry = new KeyValue("debugger", debuggerAttached);
                // Starts at 0 so that any failure reading the status file reads as not traced.
                int tracer = 0;
                try {
                    BufferedReader statusReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/self/status")), StandardCharsets.UTF_8), 8192);
                    int tracerPid;
                    try {
                        String tracerLine = null;
                        for (Iterator<String> statusLines = new LineIterable(new LineReader(0, statusReader)).iterator(); statusLines.hasNext(); ) {
                            String statusLine = statusLines.next();
                            // Only the first TracerPid line is used.
                            if (StringUtils.startsWith(statusLine, "TracerPid:")) {
                                tracerLine = statusLine;
                                break;
                            }
                        }
                        Integer parsed = null;
                        if (tracerLine != null) {
                            // Takes the text after the first colon and trims it, so
                            // TracerPid:\t1234 gives 1234.
                            String pidText = StringUtils.trim(StringUtils.substringAfter(tracerLine, ':')).toString();
                            // Signed decimal parse; stays null on malformed input or overflow.
                            parse:
                            {
                                int length = pidText.length();
                                if (length == 0) {
                                    break parse;
                                }
                                char firstChar = pidText.charAt(0);
                                // Digits are built up as negative numbers so Integer.MIN_VALUE
                                // fits. Tracing 1234 gives 0, -1, -12, -123, -1234, and the value
                                // is negated at the end.
                                int limit = -Integer.MAX_VALUE;
                                boolean negative = false;
                                int offset = 0;
                                // Both '+' and '-' sort below '0', so a leading sign lands here. A
                                // lone sign, or any other character below '0', ends the parse with
                                // null.
                                if (firstChar < '0') {
                                    if (length == 1) {
                                        break parse;
                                    }
                                    if (firstChar == '+') {
                                        offset = 1;
                                    } else if (firstChar == '-') {
                                        offset = 1;
                                        negative = true;
                                        limit = Integer.MIN_VALUE;
                                    } else {
                                        break parse;
                                    }
                                }
                                // Before each multiply, result must not be below guard. The first
                                // time it is, guard is replaced by limit / 10 (-214748364 for a
                                // positive value) and checked again; passing that check means
                                // result * 10 cannot overflow.
                                int guard = -59652323;
                                int result = 0;
                                while (offset < length) {
                                    // Character.digit also accepts non-ASCII Unicode decimal
                                    // digits, and it returns -1 for anything else, which ends the
                                    // parse.
                                    int digit = Character.digit(pidText.charAt(offset), 10);
                                    if (digit < 0) {
                                        break parse;
                                    }
                                    if (result < guard) {
                                        if (guard != -59652323) {
                                            break parse;
                                        }
                                        guard = limit / 10;
                                        if (result < guard) {
                                            break parse;
                                        }
                                    }
                                    int scaled = result * 10;
                                    // This catches the last-digit overflow. For "2147483648",
                                    // result is -214748364 before the last digit, scaled is
                                    // -2147483640, and limit + 8 is -2147483639, so the parse stops
                                    // and stays null.
                                    if (scaled < limit + digit) {
                                        break parse;
                                    }
                                    result = scaled - digit;
                                    offset++;
                                }
                                // A positive value is negated back, while a negative value keeps
                                // its accumulated sign: -5 builds up to -5 and stays -5.
                                parsed = negative ? result : -result;
                            }
                        }
                        // A missing TracerPid line or unparseable text yields 0, which reads as
                        // not traced.
                        tracerPid = parsed != null ? parsed : 0;
                    } catch (Throwable t) {
                        IoUtils.closeFinally(statusReader, t);
                        throw t;
                    }
                    statusReader.close();
                    tracer = tracerPid;
                } catch (Exception ignored) {
                }
                // Any nonzero tracer pid, such as 1234, reports traced as true.
                KeyValue tracedEntry = new KeyValue("traced", tracer != 0);
                // The debuggable KeyValue is boxed here, before setting is reused for the adb and
                // developer-options settings. Moving this line below them would report the
                // wrong value.
                boolean setting = debuggable;
                KeyValue debuggableEntry = new KeyValue("debuggable", setting);
                boolean otherSetting = false;
                try {
                    // A setting that is absent reads as the default 0; a failed read reports
                    // false.
                    if (Settings.Global.getInt(context.getContentResolver(), "adb_enabled", 0) != 0) {
                        otherSetting = true;
                    }
                    setting = otherSetting;
                } catch (Exception ignored) {
                    setting = false;
                }
                KeyValue adbEntry = new KeyValue("adb", setting);
                boolean adbWifiOn = false;
                try {
                    if (Settings.Global.getInt(context.getContentResolver(), "adb_wifi_enabled", 0) != 0) {
                        adbWifiOn = true;
                    }
                    otherSetting = adbWifiOn;
                } catch (Exception ignored) {
                    otherSetting = false;
                }
                // At this point otherSetting holds the adb_wifi_enabled result and no longer the
                // adb value.
                KeyValue adbWifiEntry = new KeyValue("adbWifi", otherSetting);
                boolean devOptionsOn = false;
                try {
                    if (Settings.Global.getInt(context.getContentResolver(), "development_settings_enabled", 0) != 0) {
                        devOptionsOn = true;
                    }
                    setting = devOptionsOn;
                } catch (Exception ignored) {
                    setting = false;
                }
                KeyValue devOptionsEntry = new KeyValue("devOptions", setting);
                KeyValue usbConnectedEntry = new KeyValue("usbConnected", usbState.first);
                KeyValue usbDataEntry = new KeyValue("usbData", usbState.second);
                KeyValue rootEntry = new KeyValue("root", rootSigns);
                KeyValue hooksEntry = new KeyValue("hooks", hooks);
                // Verified boot state and flash lock each vote. An unlocked sign is checked first,
                // so green with flash.locked 0 reports true. Values that are neither known state,
                // such as yellow or two missing properties, report null.
                String verifiedBootState = SystemUtils.getSystemProperty("ro.boot.verifiedbootstate");
                String flashLocked = SystemUtils.getSystemProperty("ro.boot.flash.locked");
                Boolean bootloaderUnlocked;
                if (Objects.equals(verifiedBootState, "orange") || Objects.equals(flashLocked, "0")) {
                    bootloaderUnlocked = Boolean.TRUE;
                } else if (Objects.equals(verifiedBootState, "green") || Objects.equals(flashLocked, "1")) {
                    bootloaderUnlocked = Boolean.FALSE;
                } else {
                    bootloaderUnlocked = null;
                }
                KeyValue bootloaderEntry = new KeyValue("bootloaderUnlocked", bootloaderUnlocked);
                Boolean storageEncrypted;
                try {
                    // A null or non-DevicePolicyManager service throws inside this try, and the
                    // status then reports null.
                    Object policyService = context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    int storageStatus = ((DevicePolicyManager) policyService).getStorageEncryptionStatus();
                    // Unsupported and inactive report false, and the three active statuses report
                    // true. Any other status, such as activating, or a failure, reports null.
                    if (storageStatus != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED && storageStatus != DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                        if (storageStatus != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE && storageStatus != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY) {
                            if (storageStatus != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER) {
                                storageEncrypted = null;
                            } else {
                                storageEncrypted = Boolean.TRUE;
                            }
                        } else {
                            storageEncrypted = Boolean.TRUE;
                        }
                    } else {
                        storageEncrypted = Boolean.FALSE;
                    }
                } catch (Exception ignored) {
                    storageEncrypted = null;
                }
                KeyValue encryptionEntry = new KeyValue("storageEncrypted", storageEncrypted);
                // Compares the signing certificates against the expected digest; skipped for debuggable builds.
                Boolean signatureOk = null;
                if (!debuggable) {
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        Signature[] signatures;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // GET_SIGNING_CERTIFICATES needs API 28; older releases use
                            // GET_SIGNATURES.
                            SigningInfo signingInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                            if (signingInfo == null) {
                                signatures = null;
                            } else {
                                // With several signers the current APK signers are compared. With
                                // one signer the rotation history is compared, so a match anywhere
                                // in the certificate lineage counts.
                                if (signingInfo.hasMultipleSigners()) {
                                    signatures = signingInfo.getApkContentsSigners();
                                } else {
                                    signatures = signingInfo.getSigningCertificateHistory();
                                }
                            }
                        } else {
                            signatures = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                        }
                        List digests;
                        if (signatures != null) {
                            digests = new ArrayList(signatures.length);
                            for (int index = 0; index < signatures.length; index++) {
                                // Each certificate's bytes go through
                                // SystemUtils.certificateDigest, and each result is compared with
                                // the expected string using Objects.equals.
                                digests.add(SystemUtils.certificateDigest(signatures[index].toByteArray()));
                            }
                        } else {
                            digests = empty;
                        }
                        String expectedDigest = "c0d425afc2e1e443f9060bc698d37572279a71d5f6c4f97ab1400273e9113f16";
                        // An empty digest list leaves signatureOk null, not false.
                        if (!digests.isEmpty()) {
                            boolean matched = false;
                            Iterator digestIterator = digests.iterator();
                            while (digestIterator.hasNext()) {
                                // A single matching certificate is enough for true.
                                if (Objects.equals(digestIterator.next(), expectedDigest)) {
                                    matched = true;
                                    break;
                                }
                            }
                            signatureOk = matched;
                        }
                    } catch (Exception ignored) {
                    }
                }
                KeyValue signatureEntry = new KeyValue("signatureOk", signatureOk);
                // Passes the platform's security patch string exactly as Build.VERSION reports it.
                KeyValue patchEntry = new KeyValue("securityPatch", Build.VERSION.SECURITY_PATCH);
                // Fourteen entries are passed in this order. Absent results appear as null values
                // and are not left out.
                return MapBuilder.mapOf(new KeyValue[]{debuggerEntry, tracedEntry, debuggableEntry, adbEntry, adbWifiEntry, devOptionsEntry, usbConnectedEntry, usbDataEntry, rootEntry, hooksEntry, bootloaderEntry, encryptionEntry, signatureEntry, patchEntry});
            }
            default:
                // Reached for every type other than 0 and 1; a non-Exception argument throws
                // ClassCastException here.
                return (Exception) argument;
        }
    }
}
