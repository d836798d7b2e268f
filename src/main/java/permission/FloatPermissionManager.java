/*
 * Eager singleton that checks and requests the overlay permission. checkPermission asks Settings
 * on Android 6 and later and returns true before that. requestOverlayPermission opens the system
 * screen for this package.
 */
package permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The overlay (draw over other apps) permission that the barrage window needs: whether it is
 * granted, and the system screen that grants it.
 */
public class FloatPermissionManager {
    private static final FloatPermissionManager INSTANCE = new FloatPermissionManager();

    public static FloatPermissionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Before Android 6 the permission is granted at install time.
     */
    public boolean checkPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public void requestOverlayPermission(Context context) {
        // The package: URI opens the screen for this app rather than the general list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets the screen start from a non-Activity context, such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // A failed start is only printed, so the caller gets no result either way.
            e.printStackTrace();
        }
    }
}
