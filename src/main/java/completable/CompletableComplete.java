/*
 * A Completable that completes immediately for every subscriber, exposed as one shared instance.
 */
package completable;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.internal.disposables.EmptyDisposable;

public final class CompletableComplete extends Completable {
    /**
     * The constructor is private, so this stateless instance is the only one.
     */
    public static final Completable INSTANCE = new CompletableComplete();

    private CompletableComplete() {
    }

    @Override
    public void subscribeActual(CompletableObserver observer) {
        // The observer receives onSubscribe with an empty disposable, followed directly by
        // onComplete.
        EmptyDisposable.complete(observer);
    }
}
