/*
 * Caps an access-ordered map at poolSize entries. After each insertion, removeEldestEntry evicts
 * the least recently used entry once the size exceeds the cap, and records it for getEldest until
 * the next insertion.
 */
package com.zallevia.jsql;

import java.util.LinkedHashMap;
import java.util.Map;

// Access-ordered map that evicts entries beyond poolSize and remembers the last evicted one.
class LRUMap<K, V> extends LinkedHashMap<K, V>{

    private static final int DEFAULT_POOL_SIZE = 100;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    private final int poolSize;

    private Map.Entry<K,V> eldest = null;
    
    LRUMap() {
        this(DEFAULT_POOL_SIZE);
    }

    LRUMap(int poolSize) {
        // Passing true orders entries by access, so reads also move an entry to the tail.
        super(poolSize, DEFAULT_LOAD_FACTOR, true);
        this.poolSize = poolSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> value) {
        // With poolSize 2, adding a third entry gives size 3 > 2, so the eldest is removed.
        boolean shouldRemoveEldestEntry = size() > poolSize;
        this.eldest = shouldRemoveEldestEntry? value : null;
        return shouldRemoveEldestEntry;
    }
    
    public Map.Entry<K,V> getEldest() {
    	return this.eldest;
    }
}
