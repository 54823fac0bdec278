/*
 * Map whose get returns Some for every key, computing absent ones with the defaulter.
 */
package com.firebase.util.collections

class DefaultingMap[K, V](delegate: Map[K, V], defaulter: K => V) extends
Map.WithDefault[K, V](delegate, defaulter) {
  override def get(key: K): Option[V] = delegate.get(key) orElse Some(defaulter(key))
}
