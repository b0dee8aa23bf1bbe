/*
 * Calls the "plugin" channel's device and privacy methods and checks their answers against
 * Robolectric's shadows. These cover installed apps, the device threat report, USB state events,
 * window flags, the sensitive clipboard and enabled screen readers. Apps, settings, system
 * properties and broadcasts are set up through the shadows before each call. USB events reach Dart
 * only between watchUsb on and off, and land in dart.received after runServices.
 */
package com.syririo.larimar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import unnamed.DartSide;

/** Reports, USB watch, window flags, clipboard and screen readers. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends DartTest {
    /**
     * The single-key map {on=value} that the toggle methods read.
     */
    private static Map<String, Object> on(boolean value) {
        return Collections.singletonMap("on", value);
    }

    @Test
    public void installedAppsListsOthersThatUseInternet() throws Exception {
        DartSide.install(dart.activity, "org.example.a", true);
        DartSide.install(dart.activity, "org.example.b", true);
        DartSide.install(dart.activity, "org.example.offline", false);
        // Only other apps that request INTERNET are listed, so "offline" is dropped, leaving two.
        List<?> apps = (List<?>) dart.call("plugin", "installedApps", null).value;
        assertEquals(2, apps.size());
        // No label is set on the installed packages, so each label comes out as the package name.
        assertEquals("{label=org.example.a, package=org.example.a, system=false}", apps.get(0).toString());
    }

    @Test
    public void deviceThreatsReadsTheDevice() throws Exception {
        Map<?, ?> clean = (Map<?, ?>) dart.call("plugin", "deviceThreats", null).value;
        // The keys are compared in order, so the report must keep this insertion order.
        assertEquals(Arrays.asList("debugger", "traced", "debuggable", "adb", "adbWifi", "devOptions", "usbConnected", "usbData",
                "root", "hooks", "bootloaderUnlocked", "storageEncrypted", "signatureOk", "securityPatch"), Arrays.asList(clean.keySet().toArray()));
        assertEquals(false, clean.get("adb"));
        // Without any verified-boot or flash-lock property, bootloaderUnlocked is null rather than
        // false.
        assertNull(clean.get("bootloaderUnlocked"));

        // These are the signals behind adb, root and the bootloader fields read below.
        Settings.Global.putInt(dart.activity.getContentResolver(), "adb_enabled", 1);
        ShadowBuild.setTags("release-keys,test-keys");
        ShadowSystemProperties.override("ro.debuggable", "1");
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "orange");
        ShadowSystemProperties.override("ro.boot.flash.locked", "1");
        Map<?, ?> open = (Map<?, ?>) dart.call("plugin", "deviceThreats", null).value;
        assertEquals(true, open.get("adb"));
        // root lists each signal found: the test-keys build tag and ro.debuggable=1.
        assertEquals(Arrays.asList("test-keys", "ro.debuggable=1"), open.get("root"));
        // Here the verified boot state is orange and the flash is locked.
        assertEquals("unlocked signals win", true, open.get("bootloaderUnlocked"));
        // With a green state and the flash still locked, the report gives false.
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "green");
        assertEquals(false, ((Map<?, ?>) dart.call("plugin", "deviceThreats", null).value).get("bootloaderUnlocked"));
    }

    @Test
    public void usbStateReachesDartWhileWatched() throws Exception {
        dart.call("plugin", "watchUsb", on(true));
        // connected with mtp reports usbData true.
        dart.activity.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true).putExtra("mtp", true));
        // connected with no data extra reports usbData false.
        dart.activity.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        dart.runServices();
        assertEquals("[usbState {usbConnected=true, usbData=true}, usbState {usbConnected=true, usbData=false}]", dart.received.toString());
        // After watching stops, the third broadcast is not forwarded, so the count stays 2.
        dart.call("plugin", "watchUsb", on(false));
        dart.activity.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        dart.runServices();
        assertEquals(2, dart.received.size());
    }

    @Test
    public void windowFlags() throws Exception {
        assertEquals(true, dart.call("plugin", "setCaptureShield", on(true)).value);
        // The capture shield sets FLAG_SECURE on the activity's window, and turning it off clears
        // the flag.
        assertTrue((dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        dart.call("plugin", "setCaptureShield", on(false));
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // A call without the "on" argument is answered with the error code "failed".
        assertEquals("failed", dart.call("plugin", "setCaptureShield", null).code);
        // Only the answer of hideRecents is checked here.
        assertEquals(true, dart.call("plugin", "hideRecents", on(true)).value);
    }

    @Test
    public void copySensitiveMarksTheClip() throws Exception {
        dart.call("plugin", "copySensitive", Collections.singletonMap("text", "s3cret"));
        ClipData clip = dart.activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("s3cret", clip.getItemAt(0).getText().toString());
        assertEquals(dart.activity.getString(R.string.app_name), clip.getDescription().getLabel().toString());
        // The clip is marked with the IS_SENSITIVE extra and labelled with the app's name.
        assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
    }

    @Test
    public void screenReadersListsEnabledServices() throws Exception {
        // The service is built by hand, because AccessibilityServiceInfo gets its ResolveInfo only
        // through a private field, set below.
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = "org.example.reader";
        resolve.serviceInfo.applicationInfo = new ApplicationInfo();
        resolve.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ReflectionHelpers.setField(info, "mResolveInfo", resolve);
        shadowOf(dart.activity.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(Collections.singletonList(info));
        // The label falls back to the package name, and system comes from FLAG_SYSTEM.
        assertEquals("[{label=org.example.reader, package=org.example.reader, system=true}]",
                dart.call("plugin", "screenReaders", null).value.toString());
    }
}
