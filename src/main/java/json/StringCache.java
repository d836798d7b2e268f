/*
 * Direct-mapped cache that turns a range of a String or char array into a shared interned String,
 * keyed by a hash the caller supplies. Each bucket holds one entry: the first string to reach a
 * bucket keeps it, and later strings that miss get a fresh, uncached copy.
 */
package json;

public class StringCache {
    private final int     mask;
    private final Entry[] entries;

    public StringCache(int bucketLengthBase2) {
        // The mask reaches every bucket only when the length is a power of two: 8 gives mask 7,
        // and hash 13 lands in bucket 5.
        mask = bucketLengthBase2 - 1;
        entries = new Entry[bucketLengthBase2];

        // Seeds two keys with the hashes given here, so later lookups of them can hit the cache.
        intern("$ref", 0, 4, 1185263);
        intern("@type", 0, 5, 62680954);
    }

    private static String copyRange(String key, int offset, int len) {
        char[] chars = new char[len];
        key.getChars(offset, offset + len, chars, 0);
        return new String(chars);
    }

    public String intern(String key, int offset, int len, int hash) {
        int index = (mask) & hash;
        Entry entry = entries[index];
        if (entry != null) {
            // A hit needs equal hash, length and characters; a miss never evicts the entry.
            if (hash != entry.hash
                    || len != entry.chars.length
                    || !key.regionMatches(offset, entry.value, 0, len))
                return copyRange(key, offset, len);

            return entry.value;
        }

        // Copies only when the range is part of key; a whole-string range is interned as is.
        String value = len != key.length() ? copyRange(key, offset, len) : key;
        value = value.intern();
        entries[index] = new Entry(value, hash);
        return value;
    }

    public String internChars(char[] chars, int offset, int len, int hash) {
        int index = (mask) & hash;
        Entry entry = entries[index];
        if (entry != null) {
            boolean match = true;
            // Same rule as intern, but the characters are compared one by one against the entry's
            // copy.
            if (hash != entry.hash || len != entry.chars.length) match = false;
            else {
                for (int i = 0; i < len; i++) {
                    if (chars[offset + i] != entry.chars[i]) {
                        match = false;
                        break;
                    }
                }
            }

            if (match) {
                return entry.value;
            } else {
                String value = new String(chars, offset, len);
                return value;
            }
        }

        String value = new String(chars, offset, len);
        value = value.intern();
        entry = new Entry(value, hash);
        entries[index] = entry;

        return value;
    }

    static class Entry {
        final String value;
        final char[] chars;
        final int    hash;

        Entry(String value, int hash) {
            this.value = value;
            this.chars = value.toCharArray();
            this.hash = hash;
        }
    }
}
