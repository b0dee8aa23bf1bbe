/*
 * Stand-in for the device's VPN, which Robolectric doesn't give: a Robolectric shadow of
 * VpnService.Builder. Addresses and routes are taken as given, an allowed app must be installed,
 * and establish hands back the read end of a pipe (a named one: Robolectric's own pipes are plain
 * files) as the tunnel; the write end, in lastPeer, lets a run send a packet into it, and closing
 * it closes the tunnel for its reader. Set in src/test/resources/robolectric.properties.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The write end of the last tunnel established, the apps' side of it. */
    public static volatile ParcelFileDescriptor lastPeer;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        File fifo = new File(System.getProperty("java.io.tmpdir"), "larimar-tunnel-" + System.nanoTime());
        if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IOException("mkfifo failed");
        }
        try {
            // Opened for reading and writing, the write end doesn't wait for a reader.
            lastPeer = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            fifo.delete();
        }
    }
}
