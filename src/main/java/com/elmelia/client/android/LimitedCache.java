package com.elmelia.client.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that keeps at most a given number of entries, dropping the least recently used.
 */
final class LimitedCache<K, V> {
  private final LinkedHashMap<K, V> map;

  LimitedCache(final int capacity) {
    // The access-order flag (true) makes get count as a use, so eviction drops the entry least
    // recently read or written.
    map = new LinkedHashMap<K, V>(capacity, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // After a put pushes the size past capacity, one eldest entry is removed.
        return size() > capacity;
      }
    };
  }

  synchronized V get(K key) {
    return map.get(key);
  }

  synchronized void put(K key, V value) {
    map.put(key, value);
  }
}
