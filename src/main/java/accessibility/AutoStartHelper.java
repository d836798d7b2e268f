/*
 * Sends the user to a screen where the app can be allowed to start on its own. The first vendor
 * auto-start manager the device resolves is used, and the system's app details page is the
 * fallback. Every start is wrapped, so a missing or refused screen never crashes the caller.
 */
package accessibility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AutoStartHelper {

    /**
     * The auto-start managers of the common vendor ROMs. The first one this device has is opened.
     */
    private static final ComponentName[] AUTO_START_SCREENS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"),
    };

    /**
     * Opens the vendor's auto-start settings. Where the device has none, the app's details screen
     * is opened instead.
     */
    public static void openAutoStartSettings(Activity activity) {
        // Order matters: the first entry that both resolves and starts wins, and the loop returns
        // right after it.
        for (ComponentName component : AUTO_START_SCREENS) {
            Intent intent = new Intent().setComponent(component);
            // resolveActivity returns null for components this device lacks, so absent vendor
            // screens are skipped without an exception.
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                try {
                    activity.startActivity(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A "package" URI with this app's own name opens this app's details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
