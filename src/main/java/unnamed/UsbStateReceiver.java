/*
 * Turns USB_STATE broadcasts into connected and data flags and forwards them to the callback,
 * which sends them to the Dart side.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the state of each USB_STATE broadcast to its callback. */
public final class UsbStateReceiver extends BroadcastReceiver {
    public final PluginCallback callback;

    public UsbStateReceiver(PluginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant comes first, so a null action is ignored.
        if ("android.hardware.usb.action.USB_STATE".equals(intent.getAction())) {
            callback.accept(SystemUtils.readUsbState(intent));
        }
    }
}
