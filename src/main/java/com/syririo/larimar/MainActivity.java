/*
 * Hosts the app UI and routes two activity results to its BiometricPlugin.
 * Code 24258 completes a pending firewall request with true or false, and code 24257 completes an
 * active auth request with success or a cancel error. Every other result goes to the superclass.
 * On creation it asks the window for the fastest display mode at the current resolution.
 */
package com.syririo.larimar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import unnamed.ActivityDelegate;
import unnamed.AuthRequest;
import unnamed.BaseActivity;
import unnamed.BiometricPlugin;
import unnamed.ChannelEndpoint;
import unnamed.PluginCallHandler;
import unnamed.PluginException;
import unnamed.Result;

public final class MainActivity extends BaseActivity {
    /**
     * Null means every activity result goes to the superclass.
     */
    public BiometricPlugin plugin;
    public ActivityDelegate delegate;

    @Override
    protected void registerChannels() {
        ChannelEndpoint connection = new ChannelEndpoint(this, "larimar/connection");
        connection.setHandler(new PluginCallHandler(this, getApplicationContext()));
        ConnectionService.bridge = connection;
        ChannelEndpoint channel = new ChannelEndpoint(this, "larimar/plugin");
        BiometricPlugin plugin = new BiometricPlugin();
        plugin.activity = this;
        plugin.channel = channel;
        plugin.executor = Executors.newSingleThreadExecutor();
        // A malformed argument is answered with the exception's code and message.
        channel.setHandler((call, result) -> {
            try {
                plugin.onMethodCall(call, result);
            } catch (PluginException e) {
                result.error(e.code, e.getMessage(), null);
            }
        });
        this.plugin = plugin;
    }

    @Override
    protected void releaseChannels() {
        if (plugin != null) {
            plugin.dispose();
            plugin = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BiometricPlugin target = plugin;
        if (target != null) {
            if (requestCode == 24258) {
                Result pending = target.pendingFirewall;
                // The firewall result is true only for RESULT_OK and the pending slot is cleared
                // even when it held nothing.
                if (pending != null) pending.success(resultCode == RESULT_OK);
                target.pendingFirewall = null;
                return;
            }
            if (requestCode == 24257) {
                AuthRequest pending = target.pendingAuth;
                if (pending != null && pending.usesIntent) {
                    // Cleared before answering, so a request is answered once; an inactive request
                    // gets no answer but the result is still consumed.
                    target.pendingAuth = null;
                    if (resultCode == RESULT_OK) {
                        pending.result.success("ok");
                    } else {
                        pending.result.error("canceled", "canceled", null);
                    }
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefer the highest refresh rate available at the current resolution
        try {
            // getDisplay is used from Android R; older versions use the default display.
            Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? getDisplay()
                    : getWindowManager().getDefaultDisplay();
            Display.Mode current = display == null ? null : display.getMode();
            if (current != null) {
                List<Display.Mode> modes = new ArrayList<>();
                for (Display.Mode mode : display.getSupportedModes()) {
                    // Only modes with the current physical size are kept, so the resolution never
                    // changes.
                    if (mode.getPhysicalWidth() == current.getPhysicalWidth() && mode.getPhysicalHeight() == current.getPhysicalHeight()) {
                        modes.add(mode);
                    }
                }
                Display.Mode best = null;
                // Keeps the highest refresh rate; on a tie the first mode found stays.
                for (Iterator<Display.Mode> iterator = modes.iterator(); iterator.hasNext(); ) {
                    Display.Mode next = iterator.next();
                    if (best == null) {
                        best = next;
                    } else if (Float.compare(best.getRefreshRate(), next.getRefreshRate()) < 0) {
                        best = next;
                    }
                }
                // Applied when the best mode beats the current by more than 0.5 Hz or is a
                // different mode: current 60 Hz id 1 and best 120 Hz id 2 switch, while best being
                // the current mode does not.
                if (best != null && (!(best.getRefreshRate() <= current.getRefreshRate() + 0.5f) || best.getModeId() != current.getModeId())) {
                    Window window = getWindow();
                    WindowManager.LayoutParams layout = window.getAttributes();
                    layout.preferredDisplayModeId = best.getModeId();
                    window.setAttributes(layout);
                }
            }
        } catch (Exception e) {
            // Any failure just skips the preference; super.onCreate has already run.
            return;
        }
    }
}
