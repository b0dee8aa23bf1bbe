package unnamed;

import android.content.Intent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SystemUtils {
    /** USB functions that carry data beside the charging, as USB_STATE extras. */
    private static final String[] DATA_FUNCTIONS = {"adb", "mtp", "ptp", "rndis", "midi", "accessory", "audio_source", "ncm", "uvc"};

    private SystemUtils() {
    }

    /** The Android system property, or null when it is unset or can't be read. */
    public static String getSystemProperty(String name) {
        try {
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, name);
            return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A USB_STATE intent as connected and data (a data function set up), both Booleans. */
    public static KeyValue readUsbState(Intent intent) {
        boolean connected = intent.getBooleanExtra("connected", false);
        boolean data = false;
        for (String function : DATA_FUNCTIONS) {
            data |= intent.getBooleanExtra(function, false);
        }
        return new KeyValue(connected, connected && data);
    }

    /** SHA-256 of a certificate as lowercase hex. */
    public static String certificateDigest(byte[] certificate) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
