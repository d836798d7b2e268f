/*
 * Keyed set of option values that acts as a Glide cache key. Values are read with a fallback to
 * each option's default. Every stored entry is fed into the disk cache digest through its option's
 * updater.
 */
package cachekey;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

public final class Options implements Key {
    /**
     * updateDiskCacheKey feeds entries to the digest in index order, so the digest depends on that
     * order.
     */
    private final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

    @SuppressWarnings("unchecked")
    private static <T> void updateOption(
            @NonNull Option<T> option, @NonNull Object value, @NonNull MessageDigest digest) {
        // The unchecked cast holds because set only accepts a value of the option's own type.
        option.update((T) value, digest);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Each stored entry reaches the digest. Options stored only by memory have an updater that
        // adds nothing, so they change only in-memory equality and hashCode.
        for (int i = 0; i < values.size(); i++) {
            Option<?> key = values.keyAt(i);
            Object value = values.valueAt(i);

            updateOption(key, value, messageDigest);
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(@NonNull Option<T> option) {
        // An option that was never set returns its default, which is null for disk options.
        return values.containsKey(option) ? (T) values.get(option) : option.getValue();
    }

    public void putAll(@NonNull Options options) {
        // Entries from the other set replace existing values for the same option key.
        values.putAll((SimpleArrayMap<Option<?>, Object>) options.values);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public <T> Options set(@NonNull Option<T> option, @NonNull T value) {
        // Setting an option again replaces its value. Options are equal by key string alone.
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            // Two sets are equal when they hold the same options with equal values, whatever order
            // they were set in.
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
