/*
 * Lookups and stores both wrap the Key in a new KeyWrapper, so matching relies on KeyWrapper
 * equality, not on the Key instance. get reads either the LRU cache or the single last-key slot
 * and treats a Timeline whose state status is expired as a miss.
 */
package unnamed;

/**
 * Cache of Timelines by key.
 * A size of 1 keeps only the last used key without an LRU cache.
 */
public final class KeyedCache {

    public final LruCache cache;
    public KeyWrapper lastKey;
    public Timeline lastValue;

    public KeyedCache(int maxSize) {
        this.cache = maxSize != 1 ? new LruCache(maxSize) : null;
    }

    public final Timeline get(Key key) {
        Timeline lastValue;
        KeyWrapper k = new KeyWrapper(key);
        LruCache lruCache = this.cache;
        if (lruCache != null) {
            lastValue = (Timeline) lruCache.get(k);
        } else if (Intrinsics.areEqual(this.lastKey, k)) {
            lastValue = this.lastValue;
        } else {
            lastValue = null;
        }
        if (lastValue == null) {
            return null;
        }
        // Expired entries are only hidden, not evicted; they stay until put overwrites them or the
        // LRU cache drops them.
        if (lastValue.getState().getStatus().isExpired()) {
            return null;
        }
        return lastValue;
    }

    public final void put(Key key, Timeline value) {
        LruCache lruCache = this.cache;
        if (lruCache != null) {
            lruCache.put(new KeyWrapper(key), value);
        } else {
            // Single-slot mode: each put replaces the previous key and value.
            this.lastKey = new KeyWrapper(key);
            this.lastValue = value;
        }
    }
}
