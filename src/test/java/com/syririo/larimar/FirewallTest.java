/*
 * Checks the "plugin" channel's firewall methods. firewallPrepare asks for VPN consent through an
 * activity result and answers the latest request. firewallStart runs AppFirewallService with a VPN
 * interface for the installed packages and a thread that drops their traffic. The service keeps
 * its list in preferences for sticky restarts, and firewallStop, revocation or an empty list end
 * it. Two other apps are installed before each test: "a" with INTERNET and "b" without.
 */
package com.syririo.larimar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.DartSide;
import unnamed.ShadowVpnBuilder;

/** VPN consent and the app firewall. */
@RunWith(RobolectricTestRunner.class)
public class FirewallTest extends DartTest {
    @Before
    public void setUp() {
        DartSide.install(dart.activity, "org.example.a", true);
        DartSide.install(dart.activity, "org.example.b", false);
    }

    /**
     * Sends the packages as the list under the "packages" key.
     */
    private DartSide.Reply start(String... packages) throws Exception {
        return dart.call("plugin", "firewallStart", Collections.singletonMap("packages", Arrays.asList(packages)));
    }

    private Object blocked() throws Exception {
        return dart.call("plugin", "firewallBlocked", null).value;
    }

    @Test
    public void prepareAnswersConsent() throws Exception {
        // A null prepare result means consent is already given, so the answer is true without a
        // dialog.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(Boolean.TRUE, dart.call("plugin", "firewallPrepare", null).value);

        // A non-null intent makes the plugin start that consent dialog and wait for its result.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        DartSide.Reply first = dart.call("plugin", "firewallPrepare", null);
        DartSide.Reply second = dart.call("plugin", "firewallPrepare", null);
        // The second request replaces the first one, so the first answers false at once.
        assertEquals("a replaced request answers false", Boolean.FALSE, first.value);
        Intent dialog = shadowOf(dart.activity).getNextStartedActivityForResult().intent;
        shadowOf(dart.activity).receiveResult(dialog, Activity.RESULT_OK, null);
        assertEquals(Boolean.TRUE, second.value);

        // The third request is answered by a cancelled result for the same dialog intent.
        DartSide.Reply third = dart.call("plugin", "firewallPrepare", null);
        shadowOf(dart.activity).receiveResult(dialog, Activity.RESULT_CANCELED, null);
        assertEquals(Boolean.FALSE, third.value);
    }

    @Test
    public void startBlocksInstalledAppsAndStopEnds() throws Exception {
        // The unknown package and the app's own package are left out. "b" is kept even though it
        // lacks INTERNET.
        assertEquals(Boolean.TRUE, start("org.example.a", "org.example.b", "org.example.missing", "com.syririo.larimar").value);
        AppFirewallService service = dart.service(AppFirewallService.class);
        assertNotNull(service.vpnInterface);
        assertEquals(Arrays.asList("org.example.a", "org.example.b"), blocked());
        Notification n = shadowOf(dart.activity.getSystemService(NotificationManager.class)).getNotification(43);
        // The notification counts the two packages that are blocked.
        assertEquals(dart.activity.getString(R.string.firewall_running, 2), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tunnel's thread drops what the apps send until their side closes.
        Thread tunnel = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("larimar-firewall") && t.isAlive()).findFirst().get();
        try (FileOutputStream apps = new FileOutputStream(ShadowVpnBuilder.lastPeer.getFileDescriptor())) {
            // Four bytes that begin an IPv4 header, written and then closed so that the tunnel
            // thread sees its peer end.
            apps.write(new byte[]{0x45, 0, 0, 20});
        }
        // The join is bounded so that a thread that never ends fails the assertion instead of
        // hanging the test.
        tunnel.join(5000);
        assertFalse(tunnel.isAlive());

        // A sticky restart comes with no intent and uses the saved list.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 9));
        assertEquals(Arrays.asList("org.example.a", "org.example.b"), blocked());

        dart.call("plugin", "firewallStop", null);
        assertEquals(Collections.emptyList(), blocked());
        assertNull(dart.service(AppFirewallService.class));
        // Stopping also removes the saved list, so a later sticky restart has nothing to block.
        assertFalse(dart.activity.getSharedPreferences("larimar_firewall", Context.MODE_PRIVATE).contains("packages"));
    }

    @Test
    public void onlyUninstalledAppsEndTheService() throws Exception {
        // When no listed package is installed, nothing is blocked and the service does not stay
        // running.
        start("org.example.missing");
        assertEquals(Collections.emptyList(), blocked());
        assertNull(dart.service(AppFirewallService.class));
    }

    @Test
    public void revokeDropsTheTunnel() throws Exception {
        start("org.example.a");
        AppFirewallService service = dart.service(AppFirewallService.class);
        // Revocation closes the interface, clears the blocked list and stops the service itself.
        service.onRevoke();
        assertNull(service.vpnInterface);
        assertEquals(Collections.emptyList(), blocked());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
