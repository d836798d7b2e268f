/*
 * Keeps one LoadingDialog and the Context it was made for in static fields. create reuses the
 * dialog for the same Context and otherwise dismisses it and makes a new one. dismiss clears both
 * fields.
 */
package loading;

import android.content.Context;

import dialog.LoadingDialog;

/**
 * Holds the screen's current loading dialog, so that it can be dismissed from anywhere (e.g. in
 * onDestroy) without keeping a reference to it.
 */
public class RxLifecycleUtils {
    private static LoadingDialog current;
    private static Context owner;

    public static LoadingDialog create(Context context) {
        // Default message passed to the two-argument create.
        return create(context, "加载中...");
    }

    /**
     * Returns the current dialog when it belongs to the same screen, else replaces it with a new
     * one. The caller (or RxTransformers.applySchedulers) shows it.
     */
    public static synchronized LoadingDialog create(Context context, String message) {
        // owner is compared by identity, so a different Context instance always gets a new dialog.
        if (current == null || owner != context) {
            dismiss();
            current = LoadingDialog.create(context);
            owner = context;
        }
        // The message is set again on every call, even when the dialog is reused.
        return current.setMessage(message);
    }

    public static synchronized void dismiss() {
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
        current = null;
        owner = null;
    }
}
