/*
 * Checks whether the payment app is installed and hands it a payment-code link as a view intent.
 * isAvailable is meant to be asked first, because open only logs a failure and returns nothing to
 * the caller.
 */
package accessibility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens the payment app (Alipay) on the looked-up payment code.
 */
public class AccessibilityHelper {
    private static final String PAY_PACKAGE = "com.eg.android.AlipayGphone";

    public static boolean isAvailable(Activity activity) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means it is installed.
            activity.getPackageManager().getPackageInfo(PAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * content is the payment code's link; the app is asked to open it as a scanned code.
     */
    public static void open(Activity activity, String content) {
        // Uri.encode escapes the content, so its own '?', '&' and '=' stay inside the qrcode
        // parameter instead of splitting the query.
        Uri uri = Uri.parse("alipays://platformapi/startapp?saId=10000007&qrcode=" + Uri.encode(content));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
