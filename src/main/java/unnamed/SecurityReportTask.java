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
 * Builds a report chosen by type. Type 0 returns the list of apps requesting internet access, and
 * type 1 returns a map of device and process security signals. Both require the argument to be a
 * BiometricPlugin.
 */
public final class SecurityReportTask implements Producer {
    public final int type;
    public final Object argument;

    public SecurityReportTask(int type, Object argument) {
        this.type = type;
        this.argument = argument;
    }

    @Override
    public final Object run() {
        int signatureAuth = this.type;
        List empty = Collections.EMPTY_LIST;
        Object originalFalseKv = this.argument;
        switch (signatureAuth) {
            case 0: {
                // Installed apps (other than this one) that request internet access.
                Context core = ((BiometricPlugin) originalFalseKv).activity;
                PackageManager sentinelManager = core.getPackageManager();
                try {
                    // 4096 is GET_PERMISSIONS, which is needed for requestedPermissions to be
                    // filled in.
                    Iterable rawArray = sentinelManager.getInstalledPackages(4096);
                    List target = new ArrayList();
                    Iterator i = rawArray.iterator();
                    while (i.hasNext()) {
                        PackageInfo stream = (PackageInfo) i.next();
                        String licensePackage = stream.packageName;
                        Map entry = null;
                        // This app is excluded, along with entries that have no package name, no
                        // INTERNET request or no ApplicationInfo.
                        if (licensePackage != null && !licensePackage.equals(core.getPackageName())) {
                            String[] requiredPermissions = stream.requestedPermissions;
                            if (requiredPermissions != null && ArrayUtils.contains(requiredPermissions, "android.permission.INTERNET")) {
                                ApplicationInfo application = stream.applicationInfo;
                                if (application != null) {
                                    String value;
                                    try {
                                        value = application.loadLabel(sentinelManager).toString();
                                    } catch (Exception lengthType) {
                                        value = licensePackage;
                                    }
                                    if (value.length() == 0) {
                                        value = licensePackage;
                                    }
                                    KeyValue query = new KeyValue("label", value);
                                    KeyValue resolvedName = new KeyValue("package", licensePackage);
                                    // Bit 1 is ApplicationInfo.FLAG_SYSTEM.
                                    Boolean system = (application.flags & 1) != 0;
                                    entry = MapBuilder.mapOf(new KeyValue[]{query, resolvedName, new KeyValue("system", system)});
                                }
                            }
                        }
                        if (entry != null) {
                            target.add(entry);
                        }
                    }
                    return target;
                } catch (Exception more) {
                    return empty;
                }
            }
            case 1: {
                BiometricPlugin instance = (BiometricPlugin) originalFalseKv;
                Context context = instance.activity.getApplicationContext();
                // Bit 2 is ApplicationInfo.FLAG_DEBUGGABLE. It is read from this app's own
                // ApplicationInfo.
                boolean debuggable = (context.getApplicationInfo().flags & 2) != 0;
                List collections = new ArrayList();
                // Each path that exists is listed in "root". A failing check is skipped, not
                // reported.
                for (String path : Arrays.asList(new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/data/adb/magisk", "/data/adb/ksu", "/data/adb/ap", "/sbin/.magisk", "/cache/.disable_magisk"})) {
                    try {
                        if (new File(path).exists()) {
                            collections.add(path);
                        }
                    } catch (Exception seconds) {
                    }
                }
                String onlineCertificate = Build.TAGS;
                if (onlineCertificate != null && StringUtils.contains(onlineCertificate, "test-keys")) {
                    collections.add("test-keys");
                }
                String environmentVersion = SystemUtils.getSystemProperty("ro.debuggable");
                if (Objects.equals(environmentVersion, "1")) {
                    collections.add("ro.debuggable=1");
                }
                String rootPath = SystemUtils.getSystemProperty("ro.secure");
                if (Objects.equals(rootPath, "0")) {
                    collections.add("ro.secure=0");
                }
                List findings = new ArrayList();
                // Libraries mapped into this process that belong to known hooking frameworks.
                try {
                    BufferedReader msgVisibility = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/self/maps")), StandardCharsets.UTF_8), 8192);
                    try {
                        for (Iterator amStream = new LineIterable(new LineReader(0, msgVisibility)).iterator(); amStream.hasNext(); ) {
                            String line = ((String) amStream.next()).toLowerCase(Locale.ROOT);
                            // Frida markers are tested before substrate and Xposed markers on each
                            // line. Only the first hit is recorded, so maps adds at most one
                            // entry.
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
                        // closeFinally runs before the rethrow so the reader is closed on the
                        // error path too. Any failure here just leaves findings without a maps
                        // entry.
                        IoUtils.closeFinally(msgVisibility, t);
                        throw t;
                    }
                    try {
                        msgVisibility.close();
                    } catch (Exception timestamp) {
                    }
                } catch (Exception node) {
                }
                // Thread names used by Frida's agent.
                try {
                    File localPath = new File("/proc/self/task");
                    File[] attributes = localPath.listFiles();
                    if (attributes != null) {
                        for (File session : attributes) {
                            // An unreadable comm file leaves the name empty, which matches none of
                            // the checks.
                            String nodeList = "";
                            try {
                                nodeList = StringUtils.trim(FileUtils.readText(new File(session, "comm"))).toString();
                            } catch (Exception controllerName) {
                            }
                            if (Objects.equals(nodeList, "gum-js-loop") || Objects.equals(nodeList, "gmain") || Objects.equals(nodeList, "gdbus") || StringUtils.startsWith(nodeList, "frida")) {
                                findings.add("frida-thread:" + nodeList);
                            }
                        }
                    }
                } catch (Exception arrayLen1) {
                }
                // A socket listening on port 0x69A2 (27042).
                try {
                    for (String lineCount : Arrays.asList(new String[]{"/proc/net/tcp", "/proc/net/tcp6"})) {
                        BufferedReader pathSegments = new BufferedReader(new InputStreamReader(new FileInputStream(new File(lineCount)), StandardCharsets.UTF_8), 8192);
                        boolean listFilesStatus = false;
                        try {
                            Iterator node1 = new LineIterable(new LineReader(0, pathSegments)).iterator();
                            while (node1.hasNext()) {
                                String socketLine = (String) node1.next();
                                // " 0A " is the TCP LISTEN state in /proc/net/tcp. Requiring it
                                // skips connections that merely have this port at either end.
                                if (StringUtils.contains(socketLine, ":69A2 ") && StringUtils.contains(socketLine, " 0A ")) {
                                    listFilesStatus = true;
                                    break;
                                }
                            }
                        } catch (Throwable handlerTypes) {
                            IoUtils.closeFinally(pathSegments, handlerTypes);
                            throw handlerTypes;
                        }
                        pathSegments.close();
                        if (listFilesStatus) {
                            findings.add("frida-port");
                            // After a match in tcp, tcp6 is not read.
                            break;
                        }
                    }
                } catch (Exception controllerIds) {
                }
                for (String nodeName : Arrays.asList(new String[]{"de.robv.android.xposed.XposedBridge", "org.lsposed.lspd.core.Main"})) {
                    try {
                        // A class visible to this process's loader counts as a hook. Throwable is
                        // caught so that linkage errors, not only ClassNotFoundException, count as
                        // absent.
                        Class.forName(nodeName);
                        findings.add("xposed-class");
                        break;
                    } catch (Throwable messageList) {
                    }
                }
                // Thread names can repeat, for example several "gmain" threads. The LinkedHashSet
                // drops duplicates and keeps first-seen order.
                List controllerId = CollectionUtils.toList(new LinkedHashSet(findings));
                Intent controllerIdentifier = null;
                try {
                    if (Build.VERSION.SDK_INT >= 33) {
                        // With a null receiver, registerReceiver only returns the current sticky
                        // USB_STATE intent and registers nothing. API 33 added the flags overload,
                        // and 4 is RECEIVER_NOT_EXPORTED.
                        controllerIdentifier = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"), 4);
                    } else {
                        controllerIdentifier = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
                    }
                } catch (Exception protocolMapping) {
                }
                KeyValue usbState;
                // Without a sticky intent, or if registration throws, both usbConnected and
                // usbData are false.
                if (controllerIdentifier == null) {
                    usbState = new KeyValue(Boolean.FALSE, Boolean.FALSE);
                } else {
                    usbState = SystemUtils.readUsbState(controllerIdentifier);
                }
                // True while a debugger is attached or the app is waiting for one.
                Boolean debuggerAttached = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
                KeyValue controllerMac = new KeyValue("debugger", debuggerAttached);
                int parameter2 = 0;
                try {
                    BufferedReader controllerNodes = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/self/status")), StandardCharsets.UTF_8), 8192);
                    int tracerPid;
                    try {
                        String storageStatusLine = null;
                        for (Iterator node3 = new LineIterable(new LineReader(0, controllerNodes)).iterator(); node3.hasNext(); ) {
                            String inProgress = (String) node3.next();
                            if (StringUtils.startsWith(inProgress, "TracerPid:")) {
                                storageStatusLine = inProgress;
                                break;
                            }
                        }
                        Integer parsed = null;
                        if (storageStatusLine != null) {
                            String id = StringUtils.trim(StringUtils.substringAfter(storageStatusLine, ':')).toString();
                            // Signed decimal parse; stays null on malformed input or overflow.
                            parse:
                            {
                                int length = id.length();
                                if (length == 0) {
                                    break parse;
                                }
                                char charAt = id.charAt(0);
                                // The limit is -Integer.MAX_VALUE for unsigned or '+' input and
                                // becomes Integer.MIN_VALUE for '-', so "-2147483648" parses but
                                // "2147483648" does not.
                                int i = -2147483647;
                                boolean negative = false;
                                int offset = 0;
                                if (charAt < '0') {
                                    // A lone "+" or "-" is rejected. A leading character at or
                                    // above '0' that is not a digit is caught later by
                                    // Character.digit.
                                    if (length == 1) {
                                        break parse;
                                    }
                                    if (charAt == '+') {
                                        offset = 1;
                                    } else if (charAt == '-') {
                                        offset = 1;
                                        negative = true;
                                        i = Integer.MIN_VALUE;
                                    } else {
                                        break parse;
                                    }
                                }
                                // -59652323 is Integer.MIN_VALUE / 36, a first guard that holds
                                // for any radix; once result drops below it, the guard is
                                // recomputed once as limit / 10 for radix 10, and a second drop
                                // means overflow.
                                int i3 = -59652323;
                                int result = 0;
                                // Digits are accumulated as a negative number, so
                                // Integer.MIN_VALUE can be reached without overflow. For "12",
                                // result goes 0, -1, -12 and is negated to 12.
                                while (offset < length) {
                                    int digit = Character.digit(id.charAt(offset), 10);
                                    if (digit < 0) {
                                        break parse;
                                    }
                                    if (result < i3) {
                                        if (i3 != -59652323) {
                                            break parse;
                                        }
                                        i3 = i / 10;
                                        if (result < i3) {
                                            break parse;
                                        }
                                    }
                                    int limited = result * 10;
                                    // This catches the last-digit overflow. For "2147483648",
                                    // result is -214748364 before the last digit, limited is
                                    // -2147483640, and i + 8 is -2147483639, so the parse stops
                                    // and stays null.
                                    if (limited < i + digit) {
                                        break parse;
                                    }
                                    result = limited - digit;
                                    offset++;
                                }
                                parsed = negative ? result : -result;
                            }
                        }
                        // A missing TracerPid line or an unparsable value counts as 0, so "traced"
                        // is false.
                        tracerPid = parsed != null ? parsed : 0;
                    } catch (Throwable eventCodename) {
                        IoUtils.closeFinally(controllerNodes, eventCodename);
                        throw eventCodename;
                    }
                    controllerNodes.close();
                    parameter2 = tracerPid;
                } catch (Exception interactionDuration) {
                }
                KeyValue reason = new KeyValue("traced", parameter2 != 0);
                // The debuggable KeyValue is boxed here, before cycleActive10 is reused for the
                // adb and developer-options settings. Moving this line below them would report the
                // wrong value.
                boolean cycleActive10 = debuggable;
                KeyValue cycle = new KeyValue("debuggable", cycleActive10);
                boolean cycleActive11 = false;
                try {
                    // The default of 0 makes an absent setting read as off. A failed read also
                    // yields false.
                    if (Settings.Global.getInt(context.getContentResolver(), "adb_enabled", 0) != 0) {
                        cycleActive11 = true;
                    }
                    cycleActive10 = cycleActive11;
                } catch (Exception disableReason) {
                    cycleActive10 = false;
                }
                KeyValue disableReason1 = new KeyValue("adb", cycleActive10);
                boolean filePath = false;
                try {
                    if (Settings.Global.getInt(context.getContentResolver(), "adb_wifi_enabled", 0) != 0) {
                        filePath = true;
                    }
                    cycleActive11 = filePath;
                } catch (Exception cardDisabled) {
                    cycleActive11 = false;
                }
                KeyValue cardDisabled1 = new KeyValue("adbWifi", cycleActive11);
                boolean filePath1 = false;
                try {
                    if (Settings.Global.getInt(context.getContentResolver(), "development_settings_enabled", 0) != 0) {
                        filePath1 = true;
                    }
                    cycleActive10 = filePath1;
                } catch (Exception stateDisabled) {
                    cycleActive10 = false;
                }
                KeyValue stateDisabled1 = new KeyValue("devOptions", cycleActive10);
                Object filePath2 = usbState.first;
                KeyValue userImpact = new KeyValue("usbConnected", filePath2);
                Object usbConnected = usbState.second;
                KeyValue conversationsPath = new KeyValue("usbData", usbConnected);
                KeyValue ids = new KeyValue("root", collections);
                KeyValue presenceCallback = new KeyValue("hooks", controllerId);
                String properties = SystemUtils.getSystemProperty("ro.boot.verifiedbootstate");
                String environmentVersion1 = SystemUtils.getSystemProperty("ro.boot.flash.locked");
                Boolean bootloaderUnlocked;
                // Unlocked signals are checked first, so conflicting properties report unlocked.
                // If neither property is recognised, the value is null.
                if (Objects.equals(properties, "orange") || Objects.equals(environmentVersion1, "0")) {
                    bootloaderUnlocked = Boolean.TRUE;
                } else if (Objects.equals(properties, "green") || Objects.equals(environmentVersion1, "1")) {
                    bootloaderUnlocked = Boolean.FALSE;
                } else {
                    bootloaderUnlocked = null;
                }
                KeyValue bluetoothDisabled = new KeyValue("bootloaderUnlocked", bootloaderUnlocked);
                Boolean subjectName;
                try {
                    Object particularSystemService = context.getSystemService("device_policy");
                    int storageStatus = ((DevicePolicyManager) particularSystemService).getStorageEncryptionStatus();
                    // Statuses 0 and 1 (unsupported, inactive) report false, and 3, 4 and 5
                    // (active variants) report true. Any other status, or a failure, reports null.
                    if (storageStatus != 0 && storageStatus != 1) {
                        if (storageStatus != 3 && storageStatus != 4) {
                            if (storageStatus != 5) {
                                subjectName = null;
                            } else {
                                subjectName = Boolean.TRUE;
                            }
                        } else {
                            subjectName = Boolean.TRUE;
                        }
                    } else {
                        subjectName = Boolean.FALSE;
                    }
                } catch (Exception selectedItem) {
                    subjectName = null;
                }
                KeyValue cursor = new KeyValue("storageEncrypted", subjectName);
                // Compares the signing certificates against the expected digest; skipped for debuggable builds.
                Boolean contentEmpty = null;
                // Debuggable builds leave signatureOk null and never compare digests.
                if (!debuggable) {
                    try {
                        PackageManager managerReference = context.getPackageManager();
                        Signature[] activeSectionHolder;
                        if (Build.VERSION.SDK_INT >= 28) {
                            // 134217728 is GET_SIGNING_CERTIFICATES (API 28+). Older releases use
                            // GET_SIGNATURES (64).
                            SigningInfo elementImpl = managerReference.getPackageInfo(context.getPackageName(), 134217728).signingInfo;
                            if (elementImpl == null) {
                                activeSectionHolder = null;
                            } else {
                                // With a single signer, the whole certificate history is checked,
                                // so any certificate in the rotation lineage can match. With
                                // multiple signers, only the current ones are checked.
                                if (elementImpl.hasMultipleSigners()) {
                                    activeSectionHolder = elementImpl.getApkContentsSigners();
                                } else {
                                    activeSectionHolder = elementImpl.getSigningCertificateHistory();
                                }
                            }
                        } else {
                            activeSectionHolder = managerReference.getPackageInfo(context.getPackageName(), 64).signatures;
                        }
                        List fields;
                        if (activeSectionHolder != null) {
                            fields = new ArrayList(activeSectionHolder.length);
                            for (int state = 0; state < activeSectionHolder.length; state++) {
                                Signature subblocks = activeSectionHolder[state];
                                byte[] minSignal = subblocks.toByteArray();
                                fields.add(SystemUtils.certificateDigest(minSignal));
                            }
                        } else {
                            fields = empty;
                        }
                        String singlePathInput = "c0d425afc2e1e443f9060bc698d37572279a71d5f6c4f97ab1400273e9113f16";
                        // signatureOk is true if any digest matches and false if none do. It stays
                        // null when no digest was collected or any step threw.
                        if (!fields.isEmpty()) {
                            boolean matched = false;
                            Iterator storageEncryptionCompat = fields.iterator();
                            while (storageEncryptionCompat.hasNext()) {
                                if (Objects.equals((String) storageEncryptionCompat.next(), singlePathInput)) {
                                    matched = true;
                                    break;
                                }
                            }
                            contentEmpty = matched;
                        }
                    } catch (Exception maxDistance) {
                    }
                }
                Object examplePoint = contentEmpty;
                KeyValue rowCount = new KeyValue("signatureOk", examplePoint);
                String dateParameters = Build.VERSION.SECURITY_PATCH;
                KeyValue endParameters = new KeyValue("securityPatch", dateParameters);
                // Every key is always present. Several values may be null where the state could
                // not be determined.
                return MapBuilder.mapOf(new KeyValue[]{controllerMac, reason, cycle, disableReason1, cardDisabled1, stateDisabled1, userImpact, conversationsPath, ids, presenceCallback, bluetoothDisabled, cursor, rowCount, endParameters});
            }
            default:
                // Any other type returns the argument itself, which must be an Exception or the
                // cast throws.
                return (Exception) originalFalseKv;
        }
    }
}
