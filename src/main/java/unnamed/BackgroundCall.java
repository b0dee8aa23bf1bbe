package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a producer on the plugin's executor and answers on the main thread: the value, a
 * PluginException's code and message, or "failed" for any other exception.
 */
public final class BackgroundCall implements Runnable {
    public final Producer producer;
    public final BiometricPlugin plugin;
    public final Result result;

    /** unwrap is set for systemKeyUnwrap alone; its answer is handled like any other. */
    public BackgroundCall(Producer producer, BiometricPlugin plugin, Result result, boolean unwrap) {
        this.producer = producer;
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public void run() {
        Runnable answer;
        try {
            Object value = producer.run();
            answer = () -> result.success(value);
        } catch (PluginException ex) {
            answer = () -> result.error(ex.code, ex.getMessage(), null);
        } catch (Exception ex) {
            String description = BiometricPlugin.describe(ex);
            answer = () -> result.error("failed", description, null);
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
