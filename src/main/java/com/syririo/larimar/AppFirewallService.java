/*
 * Runs a VPN that captures all IPv4 and IPv6 traffic of a chosen set of apps. onStartCommand
 * either stops everything on the STOP action, or takes the package list from the intent or from
 * saved preferences and saves it back. It then tears down any old tunnel, builds a new one limited
 * to the installed packages and hands the descriptor to a daemon thread. vpnInterface and the
 * static allowedPackages describe the live tunnel, and stopTunnel always clears both together.
 */
package com.syririo.larimar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import unnamed.CollectionUtils;
import unnamed.ForegroundCompat;
import unnamed.ObjectUtils;
import unnamed.TunnelRunnable;

public final class AppFirewallService extends VpnService {
    /**
     * Packages actually admitted to the live tunnel, readable from other threads; it is set only
     * after establish succeeds and reset to empty by every stopTunnel.
     */
    public static volatile List allowedPackages = Collections.EMPTY_LIST;

    /**
     * Descriptor of the live tunnel, or null when none is up.
     */
    public ParcelFileDescriptor vpnInterface;

    /**
     * Close failures are ignored and the field is cleared anyway, so a second call does nothing;
     * it runs before every rebuild as well as on revoke and destroy.
     */
    public final void stopTunnel() {
        allowedPackages = Collections.EMPTY_LIST;
        try {
            ParcelFileDescriptor pfd = vpnInterface;
            if (pfd != null) pfd.close();
        } catch (Exception e) {
        }
        vpnInterface = null;
    }

    public final void showNotification(int count) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only when absent, so a locale chosen later does not rename an
        // existing channel here.
        if (nm.getNotificationChannel("larimar_firewall") == null) {
            // The channel name follows the language chosen in the app, if any
            String locale = getSharedPreferences("larimar_ui", MODE_PRIVATE).getString("locale", "");
            if (locale == null) {
                locale = "";
            }
            Context context;
            // A null or empty saved locale falls back to the service's own resources.
            if (locale.length() == 0) {
                context = this;
            } else {
                Configuration configuration = new Configuration(getResources().getConfiguration());
                configuration.setLocale(Locale.forLanguageTag(locale));
                context = createConfigurationContext(configuration);
            }
            String channelName = context.getString(R.string.firewall_channel);
            nm.createNotificationChannel(
                    new NotificationChannel("larimar_firewall", channelName, NotificationManager.IMPORTANCE_LOW)
            );
        }
        Notification notification = new Notification.Builder(this, "larimar_firewall")
                .setSmallIcon(R.drawable.ic_stat_larimar)
                .setContentTitle(ObjectUtils.localized(this).getString(R.string.app_name))
                .setContentText(ObjectUtils.localized(this).getString(R.string.firewall_running, count))
                .setContentIntent(
                        PendingIntent.getActivity(
                                this, 0, new Intent(this, MainActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        )
                )
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.startForegroundSpecialUse(this, notification);
        } else {
            // Reusing id 43 makes later calls replace the same notification rather than add one.
            startForeground(43, notification);
        }
    }

    @Override
    public void onRevoke() {
        // Called when the system withdraws the VPN, so the tunnel and the service are both
        // dropped.
        stopTunnel();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping leaves the saved package list untouched for the next start.
        if (Objects.equals(intent != null ? intent.getAction() : null, "com.syririo.larimar.firewall.STOP")) {
            stopTunnel();
            stopSelf();
            return START_NOT_STICKY;
        }
        SharedPreferences prefs = getSharedPreferences("larimar_firewall", MODE_PRIVATE);
        // The intent extra wins; a null intent, as delivered on a sticky restart, falls back to
        // the saved set.
        List<String> packages = intent != null ? intent.getStringArrayListExtra("packages") : null;
        if (packages == null) {
            packages = CollectionUtils.toList(prefs.getStringSet("packages", Collections.emptySet()));
        }
        // The list is written back even when it came from preferences; converting to a set drops
        // duplicates.
        prefs.edit().putStringSet("packages", CollectionUtils.toSet(packages)).apply();
        showNotification(packages.size());
        stopTunnel();
        String uiLocale = getSharedPreferences("larimar_ui", MODE_PRIVATE).getString("locale", "");
        if (uiLocale == null) {
            uiLocale = "";
        }
        Context sessionContext;
        if (uiLocale.length() == 0) {
            sessionContext = this;
        } else {
            Configuration configuration = new Configuration(getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(uiLocale));
            sessionContext = createConfigurationContext(configuration);
        }
        // Route all traffic of the selected apps into the tunnel
        Builder builder = new Builder()
                .setSession(sessionContext.getString(R.string.app_name))
                .addAddress("10.215.173.1", 32)
                .addAddress("fd00:215:173::1", 128)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0);
        List added = new ArrayList();
        for (String packageName : packages) {
            // The app's own package is never added, so its traffic stays outside the tunnel; names
            // that are not installed throw NameNotFoundException and are dropped.
            if (!Objects.equals(packageName, getPackageName())) {
                try {
                    builder.addAllowedApplication(packageName);
                    added.add(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        // With no allowed application the VPN would apply to every app, so an empty list ends the
        // service instead of establishing.
        if (!added.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundCompat.setUnmetered(builder);
            }
            ParcelFileDescriptor descriptor = null;
            try {
                // establish returns null when the VPN is not prepared, and exceptions are folded
                // into the same null.
                descriptor = builder.establish();
            } catch (Exception e) {
            }
            if (descriptor != null) {
                vpnInterface = descriptor;
                allowedPackages = added;
                Thread thread = new Thread(new TunnelRunnable(0, descriptor), "larimar-firewall");
                // A daemon thread will not keep the process alive on its own.
                thread.setDaemon(true);
                thread.start();
                showNotification(allowedPackages.size());
                // Sticky restarts arrive with a null intent and so reuse the saved list.
                return START_STICKY;
            }
        }
        // Reached when no package was added or the tunnel could not be established.
        stopTunnel();
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }
}
