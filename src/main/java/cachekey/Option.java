package cachekey;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

/**
 * A keyed option with an optional default value and an updater that adds it to a digest.
 *
 * @param <T> The type of the option's value.
 */
public final class Option<T> {
    /**
     * Shared no-op updater. emptyUpdater casts it to any T, which works because it never reads the
     * value.
     */
    private static final Updater<Object> EMPTY_UPDATER =
            new Updater<Object>() {
                @Override
                public void update(
                        @NonNull byte[] keyBytes,
                        @NonNull Object value,
                        @NonNull MessageDigest messageDigest) {
                    // Do nothing.
                }
            };
    private final T value;
    private final Updater<T> updater;
    @NonNull
    private final String key;
    /**
     * Lazy cache. Two threads may both encode the key, but they produce equal bytes from the same
     * final key, so the race only repeats work.
     */
    private volatile byte[] keyBytes;

    private Option(@NonNull String key, @Nullable T value, @NonNull Updater<T> updater) {
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = Preconditions.checkNotNull(updater);
    }

    /**
     * Returns an option with the given default value and an updater that does nothing.
     */
    @NonNull
    public static <T> Option<T> memory(@NonNull String key, @NonNull T value) {
        // With the empty updater, this option adds nothing to a digest when set in Options.
        return new Option<>(key, value, Option.<T>emptyUpdater());
    }

    /**
     * Returns an option without a default value whose updater adds its value to the disk cache key.
     *
     * @param <T> The type of the option's value.
     */
    @NonNull
    public static <T> Option<T> disk(@NonNull String key, @NonNull Updater<T> updater) {
        // With no default, Options.get returns null for this option unless a value was set.
        return new Option<>(key, null /*value*/, updater);
    }

    @NonNull
    public static <T> Option<T> of(@NonNull String key, @Nullable T value, @NonNull Updater<T> updater) {
        return new Option<T>(key, value, updater);
    }

    @NonNull
    private static <T> Updater<T> emptyUpdater() {
        return (Updater<T>) EMPTY_UPDATER;
    }

    @NonNull
    private byte[] getKeyBytes() {
        // Null means the bytes have not been computed yet.
        if (keyBytes == null) {
            keyBytes = key.getBytes(Key.CHARSET);
        }
        return keyBytes;
    }

    /**
     * Returns the default value of this Option.
     */
    @Nullable
    public T getValue() {
        return value;
    }

    /**
     * Equality and hashCode use only the key. Options with the same key but different defaults or
     * updaters replace each other as map keys in Options.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    /**
     * Passes the key bytes and the given value to the updater.
     */
    public void update(@NonNull T value, @NonNull MessageDigest messageDigest) {
        // The value passed here is the caller's, not this option's default.
        updater.update(getKeyBytes(), value, messageDigest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{" + "key='" + key + '\'' + '}';
    }

    /**
     * Adds an option's key bytes and value to a digest.
     *
     * @param <T> The type of the value associated with the current {@link
     *            Option}.
     */
    public interface Updater<T> {
        void update(
                @NonNull byte[] keyBytes,
                @NonNull T value,
                @NonNull MessageDigest messageDigest);
    }
}
