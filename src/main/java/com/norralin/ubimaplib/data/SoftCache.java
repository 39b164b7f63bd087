/*
 * Process-wide singleton that maps keys to SoftReferences, so the garbage collector can reclaim
 * cached values under memory pressure. get treats a cleared reference as a miss and removes that
 * entry. Keys need matching equals and hashCode for lookups to hit.
 */
package com.norralin.ubimaplib.data;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class SoftCache {

    private static SoftCache instance = null;

    public static SoftCache getInstance() {

        // The instance is created lazily while holding the class lock.
        synchronized (SoftCache.class) {
            if (instance == null) {
                instance = new SoftCache();
            }
        }
        return instance;
    }

    private Map cache = new HashMap<>();

    private SoftCache() {
    }

    public void put(Object key, Object value) {
        cache.put(key, new SoftReference(value));
    }

    public Object get(Object key) {
        SoftReference reference = (SoftReference) cache.get(key);
        if (reference == null) {
            return null;
        }

        Object value = reference.get();
        if (value != null) {
            return value;
        }

        // the value has been collected, drop the stale entry
        cache.remove(key);
        return null;
    }
}
