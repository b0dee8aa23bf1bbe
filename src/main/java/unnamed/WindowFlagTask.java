package unnamed;

import android.view.WindowManager;

/**
 * Run on the UI thread. Type 0 keeps the activity's window out of screenshots and recordings
 * (FLAG_SECURE) while on; type 1 hides the activity's recents screenshot while on.
 */
public final class WindowFlagTask implements Runnable {
    public final BiometricPlugin plugin;
    public final boolean on;
    public final int type;

    public WindowFlagTask(boolean on, BiometricPlugin plugin) {
        this(plugin, on, 0);
    }

    public WindowFlagTask(BiometricPlugin plugin, boolean on, int type) {
        this.plugin = plugin;
        this.on = on;
        this.type = type;
    }

    @Override
    public void run() {
        if (type == 1) {
            plugin.activity.setRecentsScreenshotEnabled(!on);
        } else if (on) {
            plugin.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            plugin.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
