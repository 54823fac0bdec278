/*
 * Declares a cache that also acts as a key-to-value Function, adding checked and unchecked lookups
 * and a ConcurrentMap view.
 */
package com.google.common.cache;

import com.google.common.base.Function;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/** Stub for Guava LoadingCache */
public interface LoadingCache<K,V> extends Function<K,V>, Cache<K,V> {
  V get(K key) throws ExecutionException;

  V getUnchecked(K key);

  ConcurrentMap<K, V> asMap();
}
