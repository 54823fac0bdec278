package com.google.common.cache;

/** Stub for Guava Cache */
public interface Cache<K,V> {

  /**
   * Returns the cached value for key, or null when none is cached.
   */
  V getIfPresent(Object key);

  void put(K key, V value);

  void invalidate(Object key);

  long size();
}
