package unnamed;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Serves the firewall tunnel. Type 0 reads every packet that the admitted apps send and drops it,
 * so they have no network, until the tunnel is closed.
 */
public final class TunnelRunnable implements Runnable {
    public final int type;
    public final ParcelFileDescriptor tunnel;

    public TunnelRunnable(int type, ParcelFileDescriptor tunnel) {
        this.type = type;
        this.tunnel = tunnel;
    }

    @Override
    public void run() {
        if (type != 0) return;
        byte[] packet = new byte[32767];
        // The stream is not closed here: the descriptor belongs to the service, which closes it.
        FileInputStream in = new FileInputStream(tunnel.getFileDescriptor());
        try {
            while (in.read(packet) >= 0) {
                // Dropped.
            }
        } catch (IOException closed) {
            // The tunnel was closed.
        }
    }
}
