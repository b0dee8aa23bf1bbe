/*
 * Robolectric tests that start the activity through DartSide, send method calls on its named
 * channels, and inspect the plugin's state. They cover start-up, unknown or malformed calls,
 * finishing the activity and routed activity results. Each test builds its own DartSide and
 * finishes it at the end.
 */
package com.syririo.larimar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Display;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import unnamed.AuthRequest;
import unnamed.BiometricPlugin;
import unnamed.DartSide;

/**
 * App start, activity end, unknown methods and malformed arguments, and the activity results that
 * MainActivity routes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Builds a Robolectric display mode with the given id, size and refresh rate.
     */
    private static Display.Mode mode(int id, int width, int height, float rate) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(width).setHeight(height).setRefreshRate(rate).build();
    }

    @Test
    public void startJoinsChannelsAndPrefersFastestModeAtCurrentSize() {
        // Modes 1 and 2 share one size at 60 and 120 Hz, while mode 3 is larger and faster;
        // expecting id 2 shows that the choice stays within the current size.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                mode(1, 320, 470, 60f), mode(2, 320, 470, 120f), mode(3, 640, 940, 144f));
        DartSide dart = new DartSide().start();
        BiometricPlugin plugin = dart.activity.plugin;
        assertSame(dart.activity, plugin.activity);
        assertSame(dart.activity.channels.get("larimar/plugin"), plugin.channel);
        // The connection channel is the one ConnectionService holds in its static bridge field.
        assertSame(dart.activity.channels.get("larimar/connection"), ConnectionService.bridge);
        assertEquals(2, dart.activity.getWindow().getAttributes().preferredDisplayModeId);
        dart.finish();
    }

    @Test
    public void unknownMethodsAndMalformedArguments() throws Exception {
        DartSide dart = new DartSide().start();
        // Both channels answer an unknown method with notImplemented.
        assertEquals("notImplemented", dart.call("plugin", "nope", null).code);
        assertEquals("notImplemented", dart.call("connection", "nope", null).code);
        // Without data the call fails, and the message names the missing argument.
        DartSide.Reply reply = dart.call("plugin", "systemKeyWrap", Collections.singletonMap("alias", "k"));
        assertEquals("failed", reply.code);
        assertEquals("missing or wrong argument: data", reply.message);
        assertEquals("failed", dart.call("plugin", "systemKeyCreate", Collections.singletonMap("alias", "")).code);
        dart.finish();
    }

    @Test
    public void destroyDisposesThePlugin() throws Exception {
        DartSide dart = new DartSide().start();
        BiometricPlugin plugin = dart.activity.plugin;
        // Turning the USB watch on gives finish() a receiver to remove.
        dart.call("plugin", "watchUsb", Collections.singletonMap("on", true));
        DartSide.Reply auth = new DartSide.Reply();
        // The pending request is planted directly, to check that ending the activity answers it.
        plugin.pendingAuth = new AuthRequest(auth);
        dart.finish();
        // Finishing detaches the plugin, clears the channel handler, drops the receiver, cancels
        // the pending request and shuts down the executor.
        assertNull(dart.activity.plugin);
        assertNull(dart.activity.channels.get("larimar/plugin").handler);
        assertNull(plugin.usbReceiver);
        assertEquals("canceled", auth.code);
        assertTrue(plugin.executor.isShutdown());
    }

    @Test
    public void activityResultsReachPendingReplies() {
        DartSide dart = new DartSide().start();
        BiometricPlugin plugin = dart.activity.plugin;
        DartSide.Reply firewall = new DartSide.Reply();
        plugin.pendingFirewall = firewall;
        // Request code 24258 with RESULT_OK answers the pending firewall reply with true and
        // clears it.
        dart.activity.onActivityResult(24258, Activity.RESULT_OK, null);
        assertEquals(Boolean.TRUE, firewall.value);
        assertNull(plugin.pendingFirewall);

        // The credential screen's answer, before API 29, comes back as 24257.
        DartSide.Reply auth = new DartSide.Reply();
        AuthRequest request = new AuthRequest(auth);
        plugin.pendingAuth = request;
        dart.activity.onActivityResult(24257, Activity.RESULT_OK, new Intent());
        // Without usesIntent the request belongs to a prompt, so a 24257 result is ignored.
        assertFalse("a prompt's request is not answered by a result", auth.done);
        request.usesIntent = true;
        // With usesIntent set, a canceled result answers canceled and clears the pending request.
        dart.activity.onActivityResult(24257, Activity.RESULT_CANCELED, null);
        assertEquals("canceled", auth.code);
        assertNull(plugin.pendingAuth);
        dart.finish();
    }
}
