/*
 * Requests POST_NOTIFICATIONS without waiting for it. The user's answer arrives later through the
 * activity's permission callback, under request code 1.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Readies a foreground notification: from API 33 it needs POST_NOTIFICATIONS from the user. */
public final class ForegroundHelper {
    private ForegroundHelper() {
    }

    public static void prepare(Context context) {
        // Older releases and non-activity contexts do nothing: the permission does not exist below
        // API 33, and requestPermissions belongs to Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context instanceof Activity
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
}
