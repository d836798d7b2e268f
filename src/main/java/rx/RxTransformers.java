/*
 * Supplies one ObservableTransformer that moves the work to the io scheduler and delivers results
 * on the main thread. It shows the dialog at subscribe time and hides it when the stream ends.
 */
package rx;

import android.app.Dialog;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The transformer every server call is composed with.
 */
public class RxTransformers {

    /**
     * Subscribes on the io scheduler and observes on the main thread. A non-null dialog is shown
     * when the call is subscribed and dismissed when it ends or is disposed.
     */
    public static <T> ObservableTransformer<T, T> applySchedulers(Dialog dialog) {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    // The isShowing checks avoid a second show when one dialog is shared by
                    // several calls, and avoid dismissing a dialog that is already closed.
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                })
                .doFinally(() -> {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                });
    }
}
