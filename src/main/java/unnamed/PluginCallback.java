package unnamed;

import java.util.function.Consumer;

/** Type 0 sends a USB state to the Dart side as "usbState" on the plugin's channel, on the main thread. */
public final class PluginCallback implements Consumer<Object> {
    public final int type;
    public final BiometricPlugin plugin;

    public PluginCallback(int type, BiometricPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void accept(Object value) {
        KeyValue state = (KeyValue) value;
        Object arguments = MapBuilder.mapOf(new KeyValue[]{
                new KeyValue("usbConnected", state.first),
                new KeyValue("usbData", state.second)
        });
        plugin.activity.runOnUiThread(() -> plugin.channel.send("usbState", arguments, null));
    }
}
