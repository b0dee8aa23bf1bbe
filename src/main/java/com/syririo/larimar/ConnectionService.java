/*
 * Keeps a foreground service running for two separate reasons held in static flags: active, set by
 * a "start" call, and paused, set while the gateway is on. The method-call handler sets these
 * flags and then either calls into the running instance or starts the service. The service's
 * onStartCommand publishes it as instance, posts the ongoing notification, and takes the CPU and
 * Wi-Fi locks when active is set. A stop can arrive before onStartCommand runs, so stopPending
 * holds that stop until the service has called startForeground.
 */
package com.syririo.larimar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.ForegroundCompat;
import unnamed.ChannelEndpoint;
import unnamed.ReadOnlyIntList;

/**
 * Foreground service that keeps the connection alive by holding a wake lock and Wi-Fi locks, and shows
 * the ongoing connection notification.
 */
@SuppressWarnings({"NewApi", "InlinedApi"})
public final class ConnectionService extends Service {
  // The channel is created lazily in updateNotification and is shared by the ongoing notification
  // and the timeout alert.
  private static final String CHANNEL_ID = "connection";
  public static final int NOTICE_ID = 1;
  // Posted by onTimeout. The handler cancels it when the gateway is turned on again, so an old
  // alert does not stay.
  public static final int ALERT_ID = 2;

  /** The running service, or null when it is not running. */
  public static volatile ConnectionService instance = null;

  /** Set while a connection started by "start" is held. */
  public static volatile boolean active = false;

  /** Set while the gateway is on. */
  public static volatile boolean paused = false;

  /** Text shown while only the gateway is on. */
  public static volatile String text = null;

  /** Text of the alert raised when the foreground service times out. */
  public static volatile String pausedText = null;

  /** Receives the gatewayTimeout event. */
  public static ChannelEndpoint bridge = null;

  public static volatile boolean flag;

  /** Set when a stop arrives before the service has started; the service then stops itself. */
  public static volatile boolean stopPending = false;

  /** Held while active; released in releaseLocks. */
  public PowerManager.WakeLock wakeLock;

  // Wi-Fi locks now held. An empty list means none are held, and acquireLocks treats that as the
  // signal to try again.
  public List<WifiManager.WifiLock> wifiLocks = Collections.emptyList();

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    instance = null;
    releaseLocks();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // The notification is posted on every start because the handler starts the service with
    // startForegroundService, which requires a prompt startForeground call.
    instance = this;
    updateNotification(intent != null ? intent.getStringExtra("text") : null);
    if (active) acquireLocks();
    // A stop that arrived before the service existed is honoured only now, after
    // updateNotification has already called startForeground.
    if (stopPending) {
      stopPending = false;
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(final int startId, final int fgsType) {
    // Only the gateway case raises the alert and the event. In every case the connection is marked
    // inactive and the service stops.
    if (paused) {
      // Tell the user the gateway has stopped.
      paused = false;
      final String msg = pausedText;
      if (msg != null) {
        final Notification n =
            new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_larimar)
                .setContentTitle(localizedContext().getString(R.string.app_name))
                .setContentText(msg)
                .setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        try {
          getSystemService(NotificationManager.class).notify(ALERT_ID, n);
        } catch (Exception ignored) {
        }
      }
      try {
        final ChannelEndpoint endpoint = bridge;
        if (endpoint != null) {endpoint.send("gatewayTimeout", null, null);}
      } catch (Exception ignored) {
      }
    }
    active = false;
    stopSelf();
  }

  /** Acquires the wake lock and the Wi-Fi locks if they are not held yet. */
  public final void acquireLocks() {
    if (wakeLock == null) {
      final PowerManager pm = getSystemService(PowerManager.class);
      final PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "larimar:waiting");
      // The timeout is 60 * 60 * 1000 ms, which is one hour. After that the system drops the wake
      // lock even if releaseLocks never runs.
      lock.acquire(60 * 60 * 1000L);
      wakeLock = lock;
    }
    if (wifiLocks.isEmpty()) {
      final Object service = getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      final WifiManager wm = service instanceof WifiManager ? (WifiManager) service : null;
      if (wm == null) {
        wifiLocks = Collections.emptyList();
      } else {
        // On API 29 and newer two modes are requested, high-performance and low-latency, giving up
        // to two locks. Older releases request only high-performance.
        final ReadOnlyIntList modes = new ReadOnlyIntList(10);
        modes.add(WifiManager.WIFI_MODE_FULL_HIGH_PERF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          modes.add(WifiManager.WIFI_MODE_FULL_LOW_LATENCY);
        }
        modes.checkMutable();
        modes.readOnly = true;
        final ReadOnlyIntList built = modes.length <= 0 ? ReadOnlyIntList.EMPTY : modes;
        final ArrayList<WifiManager.WifiLock> locks = new ArrayList<>();
        for (final Number mode : built) {
          WifiManager.WifiLock lock;
          try {
            lock = wm.createWifiLock(mode.intValue(), "larimar:waiting");
            // The lock is not reference counted, so a single release in releaseLocks frees it
            // however often it was acquired.
            lock.setReferenceCounted(false);
            lock.acquire();
          } catch (Exception ignored) {
            lock = null;
          }
          if (lock != null) {
            locks.add(lock);
          }
        }
        wifiLocks = locks;
      }
    }
  }

  public final void releaseLocks() {
    final PowerManager.WakeLock w = wakeLock;
    // The isHeld check matters because releasing an unheld wake lock throws, for example after the
    // one-hour timeout has expired.
    if (w != null && w.isHeld()) w.release();
    wakeLock = null;
    for (final WifiManager.WifiLock wl : wifiLocks) {
      if (wl.isHeld()) wl.release();
    }
    wifiLocks = Collections.emptyList();
  }

  // Rebuilds and reposts the ongoing notification from the current flags. Callers pass null to
  // refresh it after a flag or locale change.
  public final void updateNotification(final String contentText) {
    final NotificationManager nm = getSystemService(NotificationManager.class);
    // The channel is created only once, so a later locale change does not rename an existing
    // channel.
    if (nm.getNotificationChannel(CHANNEL_ID) == null) {
      final NotificationChannel ch =
          new NotificationChannel(
              CHANNEL_ID, localizedContext().getString(R.string.connection_channel), NotificationManager.IMPORTANCE_LOW);
      nm.createNotificationChannel(ch);
    }
    final Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
    // Null or empty text falls back to the localized waiting string. For example, with active
    // false, paused true and text "Gateway on", the notification shows "Gateway on" with no bar.
    // With active true it shows the given text with an indeterminate bar.
    final String shownText = contentText != null && contentText.length() != 0 ? contentText : localizedContext().getString(R.string.connection_waiting);
    // With only the gateway on, the gateway text replaces the waiting text and no progress bar is shown.
    final boolean gatewayPaused = !active && paused;
    b.setSmallIcon(R.drawable.ic_stat_larimar)
        .setContentTitle(localizedContext().getString(R.string.app_name))
        .setContentText(gatewayPaused && (text != null) ? text : shownText)
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
        .setOnlyAlertOnce(true)
        .setOngoing(true);
    if (!gatewayPaused) b.setProgress(0, 0, true);
    final Notification n = b.build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      ForegroundCompat.startForeground(this, n);
    else
      startForeground(NOTICE_ID, n);
  }

  /** Returns a context using the UI locale saved in preferences, or this service if none is set. */
  private Context localizedContext() {
    // The handler's setUiLocale writes this key. An empty tag means the system locale is used.
    String tag = getSharedPreferences("larimar_ui", MODE_PRIVATE).getString("locale", "");
    if (tag == null) {
      tag = "";
    }
    if (tag.length() == 0) {
      return this;
    }
    final Configuration config = new Configuration(getResources().getConfiguration());
    config.setLocale(Locale.forLanguageTag(tag));
    return createConfigurationContext(config);
  }
}
