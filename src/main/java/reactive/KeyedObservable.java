package reactive;

import io.reactivex.Observable;

/**
 * An {@link Observable} that carries a key.
 *
 * @param <K> the key type
 * @param <T> the type of item the Observable emits
 */
public abstract class KeyedObservable<K, T> extends Observable<T> {

    /**
     * Set once in the constructor and package-private, so only code in this package can read it.
     */
    final K key;

    protected KeyedObservable(K key) {
        this.key = key;
    }
}
