/*
 * Dispatches calls by method name to drive the connection service through its static flags.
 * "start" and "stop" control the active connection, "gateway" toggles the gateway mode, and
 * "setUiLocale" stores the notification locale. Each case sets the flags before touching the
 * service, so a service that is still starting reads the new state in onStartCommand. Any
 * exception reports false, and an unknown method reports not implemented.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syririo.larimar.ConnectionService;
import com.syririo.larimar.MainActivity;

import java.util.Objects;

/** Handles the method calls that control the connection service. */
public final class PluginCallHandler implements CallHandler {
  public final Context activity;
  public final Context context;

  public PluginCallHandler(final MainActivity activity, final Context context) {
    this.activity = activity;
    this.context = context;
  }

  @Override
  public void onMethodCall(final MethodCall call, final Result result) {
    try {
      switch (call.method) {
        case "start":
          {
            // Clears any stop still waiting from before, so the service started here does not stop
            // itself right after onStartCommand.
            ConnectionService.stopPending = false;
            ConnectionService.active = true;
            ForegroundHelper.prepare(activity);
            final String text = (String) call.argument("text");
            final ConnectionService running = ConnectionService.instance;
            // A running instance is updated in place. Otherwise the new service takes the locks in
            // onStartCommand, because active is already true.
            if (running != null) {
              running.acquireLocks();
              running.updateNotification(text);
            } else {
              final Intent intent = new Intent(context, ConnectionService.class).putExtra("text", text);
              context.startForegroundService(intent);
            }
            result.success(Boolean.TRUE);
            return;
          }
        case "gateway":
          {
            final boolean on = Objects.equals(call.argument("on"), Boolean.TRUE);
            final ConnectionService running = ConnectionService.instance;
            if (on) {
              ConnectionService.stopPending = false;
              ConnectionService.paused = true;
              ConnectionService.text = (String) call.argument("text");
              ConnectionService.pausedText = (String) call.argument("pausedText");
              ForegroundHelper.prepare(activity);
              // The service's timeout alert is removed once the gateway is turned on again.
              context.getSystemService(NotificationManager.class).cancel(ConnectionService.ALERT_ID);
              if (running != null) {
                running.updateNotification(null);
              } else {
                context.startForegroundService(new Intent(context, ConnectionService.class));
              }
            } else {
              ConnectionService.paused = false;
              // The service is kept while a started connection remains. Otherwise it is stopped
              // now, or, if it has not started yet, told to stop itself once onStartCommand runs.
              if (!ConnectionService.active) {
                if (running != null) {
                  context.stopService(new Intent(context, ConnectionService.class));
                } else {
                  ConnectionService.stopPending = true;
                }
              } else if (running != null) {running.updateNotification(null);}
            }
            result.success(Boolean.TRUE);
            return;
          }
        case "stop":
          {
            ConnectionService.active = false;
            final ConnectionService running = ConnectionService.instance;
            // With the gateway still on, the service stays in the foreground but drops its locks
            // and switches to the gateway text, since active is now false.
            if (!ConnectionService.paused) {
              if (running != null) {
                context.stopService(new Intent(context, ConnectionService.class));
              } else {
                ConnectionService.stopPending = true;
              }
            } else {
              if (running != null) {running.releaseLocks();}
              if (running != null) {running.updateNotification(null);}
            }
            result.success(Boolean.TRUE);
            return;
          }
        case "setUiLocale":
          {
            final Object arguments = call.arguments;
            // A non-string argument stores an empty tag, which makes the notification use the
            // system locale.
            final String locale = arguments instanceof String ? (String) arguments : null;
            context
                .getSharedPreferences("larimar_ui", Context.MODE_PRIVATE)
                .edit()
                .putString("locale", locale == null ? "" : locale)
                .apply();
            final ConnectionService running = ConnectionService.instance;
            // Reposts the notification so it shows the new locale at once.
            if (running != null) {running.updateNotification(null);}
            result.success(Boolean.TRUE);
            return;
          }
      }
      result.notImplemented();
    } catch (final Exception ignored) {
      result.success(Boolean.FALSE);
    }
  }
}
