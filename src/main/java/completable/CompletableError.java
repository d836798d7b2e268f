/*
 * A Completable that signals the stored throwable to each subscriber, right after an empty
 * onSubscribe.
 */
package completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.internal.disposables.EmptyDisposable;

public final class CompletableError extends Completable {
    final Throwable error;

    public CompletableError(Throwable error) {
        this.error = error;
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        // Each subscriber receives the same Throwable instance.
        EmptyDisposable.error(this.error, observer);
    }
}
