/*
 * Fixed-capacity cache that evicts the least recently used key. A HashMap gives direct lookup of
 * each entry's list node, and a doubly linked list between two sentinel nodes keeps use order.
 * Every put and every successful get moves the entry next to the head sentinel. When a new key
 * would go past the capacity, the node just before the tail sentinel is dropped.
 */
package com.zallevia.jsql;

import java.util.HashMap;

/**
 * Simple cache implementation.
 * Map is linked by 2 linked list - from MRU to LRU and in the opposite direction.
 * LRU is removed item with first appearance in MRU-LRU list.
 */
public class LRUMap<K, V> {

    /**
     * Capacity checked on each put; once size reaches it, one entry is evicted before the new one
     * is added.
     */
    private int MAX_SIZE;

    /**
     * The front link points toward the head sentinel (more recently used), the back link toward
     * the tail sentinel.
     */
    class Item {

        public K key;
        public V value;
        public LRUMap<K, V>.Item front;
        public LRUMap<K, V>.Item back;

        public Item(K aKey, V aValue) {
            key = aKey;
            value = aValue;
        }
    }
    private HashMap<K, LRUMap<K, V>.Item> store = new HashMap<K, LRUMap<K, V>.Item>();
    /**
     * Both sentinels hold null keys and never enter the store: first.back is always the most
     * recently used item and last.front the least recently used.
     */
    private LRUMap<K, V>.Item first = new Item(null, null);
    private LRUMap<K, V>.Item last = new Item(null, null);

    public LRUMap(int aMaxSize) {
        MAX_SIZE = aMaxSize;
        store = new HashMap<K, LRUMap<K, V>.Item>();
        first.back = last;
        last.front = first;
    }

    public int size() {
        return store.size();
    }

    public void put(K aKey, V aValue) {
        // Drop an existing entry for the key so the list holds no stale item
        LRUMap<K, V>.Item existing = store.remove(aKey);
        if (existing != null) {
            removeFromList(existing);
        }

        // Worked case with capacity 2: put a, put b, get a, then put c finds size 2, evicts b (the
        // item before the tail), and leaves the order c, a.
        if (size() >= MAX_SIZE) {
            purgeOne();
        }

        LRUMap<K, V>.Item currentItem = new Item(aKey, aValue);
        insertAsFirstIntoList(currentItem);
        store.put(aKey, currentItem);
    }

    public V get(K aKey) {
        LRUMap<K, V>.Item readyToPush = store.get(aKey);
        if (readyToPush == null) {
            return null;
        }
        removeFromList(readyToPush);
        insertAsFirstIntoList(readyToPush);

        return readyToPush.value;
    }

    /**
     * Removes the node just before the tail sentinel from both the map and the list; does nothing
     * when the cache is empty.
     */
    private void purgeOne() {
        if (size() == 0) {
            return;
        }
        store.remove(last.front.key);
        removeFromList(last.front);
    }

    private void removeFromList(LRUMap<K, V>.Item readyToRemove) {
        LRUMap<K, V>.Item back_one = readyToRemove.back;
        LRUMap<K, V>.Item front_one = readyToRemove.front;
        front_one.back = back_one;
        back_one.front = front_one;
        readyToRemove.back = null;
        readyToRemove.front = null;
    }

    /**
     * Links the item right after the head sentinel, making it the most recently used; the item
     * must already be unlinked, or its old neighbours keep pointing at it.
     */
    private void insertAsFirstIntoList(LRUMap<K, V>.Item readyToInsert) {
        LRUMap<K, V>.Item back_one = first.back;
        back_one.front = readyToInsert;
        first.back = readyToInsert;
        readyToInsert.front = first;
        readyToInsert.back = back_one;
    }
}
