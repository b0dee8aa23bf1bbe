package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

import com.syririo.larimar.ConnectionService;

/** Foreground starts with the type that each service declares in the manifest. */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    /** The connection notification as a dataSync foreground service, from API 29. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(ConnectionService.NOTICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /** The firewall notification (id 43) as a specialUse foreground service, from API 34. */
    public static void startForegroundSpecialUse(Service service, Notification notification) {
        service.startForeground(43, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    /** The tunnel carries no traffic of its own, so it is not metered (API 29+). */
    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
