/*
 * Drives the "connection" channel through the Dart side and checks what ConnectionService does in
 * response. Starting posts the ongoing notification, takes a wake lock and two Wi-Fi locks, and
 * updates itself in place on a second start. The gateway mode keeps the service without locks, and
 * a timeout raises an alert. A stop can arrive before the service runs, and the UI locale is saved
 * to preferences. Each test resets the service's static flags, and DartTest starts and finishes
 * the app around it.
 */
package com.syririo.larimar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import unnamed.DartSide;

/** The connection channel and ConnectionService: keep-alive, gateway and UI locale. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends DartTest {
    @Before
    public void setUp() {
        // These flags are static, so they are set back to false before each test; otherwise a test
        // could see what an earlier one left.
        ConnectionService.active = false;
        ConnectionService.paused = false;
        ConnectionService.stopPending = false;
    }

    /**
     * Keys sit at even indexes and values at the following odd one: args("on", true, "text",
     * "Gateway on") gives {on=true, text=Gateway on}. An odd number of items throws on the last
     * key.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * Reads what the shadow NotificationManager holds for that id, or null if nothing was posted.
     * The ongoing notification uses id 1 and the timeout alert uses id 2.
     */
    private Notification notification(int id) {
        return shadowOf(dart.activity.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so a failed lookup shows up in the
        // assertion message.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void startUpdatesInPlaceAndStopEnds() throws Exception {
        // call runs the started service before returning, so the service and its notification
        // already exist here.
        assertEquals(Boolean.TRUE, dart.call("connection", "start", args("text", "Connected")).value);
        ConnectionService service = dart.service(ConnectionService.class);
        assertSame(service, ConnectionService.instance);
        assertEquals("Connected", text(notification(1)));
        assertEquals("[android.permission.POST_NOTIFICATIONS]",
                Arrays.toString(shadowOf(dart.activity).getLastRequestedPermission().requestedPermissions));
        // The service has to be started in the foreground as a data-sync service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The start takes two Wi-Fi locks besides the wake lock.
        assertEquals(2, service.wifiLocks.size());

        // A second start does not create a new service; it rewrites notification 1.
        dart.call("connection", "start", args("text", "Still connected"));
        assertSame(service, dart.service(ConnectionService.class));
        assertEquals("Still connected", text(notification(1)));

        // Stopping destroys the service, clears the static instance and releases the wake lock
        // taken at start.
        dart.call("connection", "stop", null);
        assertNull(dart.service(ConnectionService.class));
        assertNull(ConnectionService.instance);
        assertFalse(lock.isHeld());
    }

    @Test
    public void gatewayShowsItsTextAndTimesOutWithAlert() throws Exception {
        // In gateway mode the service takes no wake lock, and its progress bar is not
        // indeterminate.
        dart.call("connection", "gateway", args("on", true, "text", "Gateway on", "pausedText", "Gateway paused"));
        ConnectionService service = dart.service(ConnectionService.class);
        Notification ongoing = notification(1);
        assertEquals("Gateway on", text(ongoing));
        assertFalse(ongoing.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertNull(service.wakeLock);

        // The system's timeout posts pausedText as notification 2 and sends gatewayTimeout with
        // null arguments to Dart. The service then stops itself, and runServices destroys it.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertEquals("Gateway paused", text(notification(2)));
        assertEquals("[gatewayTimeout null]", dart.received.toString());
        dart.runServices();
        assertNull(dart.service(ConnectionService.class));
    }

    @Test
    public void gatewayOffStopsUnlessStarted() throws Exception {
        dart.call("connection", "start", args("text", "Connected"));
        dart.call("connection", "gateway", args("on", true, "text", "Gateway on"));
        dart.call("connection", "stop", null);
        // The gateway keeps the service, without locks and with the gateway text.
        ConnectionService service = dart.service(ConnectionService.class);
        assertNull(service.wakeLock);
        assertEquals("Gateway on", text(notification(1)));
        // With no start pending, turning the gateway off is enough to end the service.
        dart.call("connection", "gateway", args("on", false));
        assertNull(dart.service(ConnectionService.class));
    }

    @Test
    public void stopBeforeServiceStartsStopsItOnStart() throws Exception {
        // Setting active mimics a service that was requested but has not run onStartCommand yet.
        // The stop must then leave stopPending set for that start to consume.
        ConnectionService.active = true;
        dart.activity.startForegroundService(new android.content.Intent(dart.activity, ConnectionService.class));
        // The call runs the service that was asked for, after the stop.
        dart.call("connection", "stop", null);
        assertNull(dart.service(ConnectionService.class));
        assertFalse(ConnectionService.stopPending);
    }

    @Test
    public void setUiLocaleSavesTagOrEmpty() throws Exception {
        // Null arguments fall back to the connection_waiting string.
        dart.call("connection", "start", null);
        assertEquals(dart.activity.getString(R.string.connection_waiting), text(notification(1)));
        // setUiLocale takes the tag itself as its argument, not a map.
        assertEquals(Boolean.TRUE, dart.call("connection", "setUiLocale", "de-DE").value);
        assertEquals("de-DE", dart.activity.getSharedPreferences("larimar_ui", Context.MODE_PRIVATE).getString("locale", null));
        assertNotNull(notification(1));
        // A non-string argument stores an empty string rather than failing.
        dart.call("connection", "setUiLocale", 42);
        assertEquals("", dart.activity.getSharedPreferences("larimar_ui", Context.MODE_PRIVATE).getString("locale", null));
    }

    @Test
    public void failureAnswersFalse() throws Exception {
        // A text that is not a string makes start answer false instead of raising an error.
        assertEquals(Boolean.FALSE, dart.call("connection", "start", args("text", 7)).value);
    }
}
