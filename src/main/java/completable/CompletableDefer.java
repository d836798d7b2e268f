/*
 * A Completable that asks its supplier for a fresh source at each subscription and forwards the
 * observer to that source. If the supplier throws or returns null, the observer gets the error
 * instead.
 */
package completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;

import java.util.concurrent.Callable;

public final class CompletableDefer extends Completable {
    final Callable<? extends CompletableSource> supplier;

    public CompletableDefer(Callable<? extends CompletableSource> supplier) {
        this.supplier = supplier;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        CompletableSource source;
        try {
            // The supplier is called again on every subscribe, so every subscriber can get a
            // different source.
            source = ObjectHelper.requireNonNull(this.supplier.call(), "The completableSupplier returned a null CompletableSource");
        } catch (Throwable e) {
            // Fatal errors are rethrown; all others are delivered to the observer through onError.
            Exceptions.throwIfFatal(e);
            EmptyDisposable.error(e, observer);
            return;
        }
        source.subscribe(observer);
    }
}
