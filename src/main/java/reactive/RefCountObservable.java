package reactive;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.operators.observable.ObservableRefCount;
import io.reactivex.observables.ConnectableObservable;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * An observable that is connected to its source through {@link #connect}.
 *
 * @param <T> the type of item the observable emits
 */
public abstract class RefCountObservable<T> extends ConnectableObservable<T> {

    /**
     * Connects to the source; the consumer receives the connection's {@link Disposable}.
     */
    public abstract void connect(Consumer<? super Disposable> connection);

    /**
     * Wraps this observable in an {@link ObservableRefCount}.
     *
     * @return the wrapped observable
     */
    public Observable<T> refCount() {
        // Each call builds a new ObservableRefCount around this observable and passes it through
        // onAssembly, so two calls give two independent wrappers.
        return RxJavaPlugins.onAssembly(new ObservableRefCount<T>(this));
    }
}
