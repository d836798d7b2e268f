/*
 * Shows toasts on the UI thread through one shared Toast slot. Each new toast cancels the previous
 * one, so rapid calls replace earlier toasts instead of queuing behind them. The public helpers
 * use the application context and replace empty text with "null", except showLongNoCheck, which
 * passes text through unchanged.
 */
package accessibility;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.blankj.utilcode.util.ThreadUtils;
import com.velrimex.barrage.MyApp;

public class ToastUtil {
    /**
     * The toast currently showing. Only showToast touches it, and showToast runs only through
     * postToast on the UI thread.
     */
    private static Toast toast;

    private static void showToast(Context context, String text, boolean longToast) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void postToast(final Context context, final String text, boolean longToast) {
        // Posting to the UI thread lets these helpers be called from any thread.
        ThreadUtils.runOnUiThread(() -> {
            showToast(context, text, longToast);
        });
    }

    /**
     * Differs from showShortText only in delegating to it, so the result is the same short toast.
     */
    public static void showToastQuietly(String text) {
        if (TextUtils.isEmpty(text)) {
            text = "null";
        }
        showShortText(text);
        new StringBuilder().append("toast ").append(text);
    }

    public static void showShort(String text) {
        if (TextUtils.isEmpty(text)) {
            text = "null";
        }
        postToast(MyApp.getInstance(), text, false);
        new StringBuilder().append("toast ").append(text);
    }

    public static void showLong(String text) {
        if (TextUtils.isEmpty(text)) {
            text = "null";
        }
        postToast(MyApp.getInstance(), text, true);
        new StringBuilder().append("toast ").append(text);
    }

    public static void showShortText(String text) {
        if (TextUtils.isEmpty(text)) {
            text = "null";
        }
        postToast(MyApp.getInstance(), text, false);
        new StringBuilder().append("toast ").append(text);
    }

    public static void showLongText(String text) {
        if (TextUtils.isEmpty(text)) {
            text = "null";
        }
        postToast(MyApp.getInstance(), text, true);
        new StringBuilder().append("toast ").append(text);
    }

    public static void showLongNoCheck(String text) {
        postToast(MyApp.getInstance(), text, true);
    }
}
