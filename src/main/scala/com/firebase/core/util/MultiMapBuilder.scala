/*
 * Pairs accumulate through repeated immutable + on a MultiMap that starts from the shared empty
 * instance. result returns the current map, and clear resets it so the builder can be reused.
 */
package com.firebase.core.util

import scala.collection.mutable

  class MultiMapBuilder[K, V] extends mutable.Builder[(K, V), MultiMap[K, V]] {
    private var contents: MultiMap[K, V] = MultiMap.empty[K, V]

    def +=(element: (K, V)): this.type = {
      contents = contents + element
      this
    }

    override def result(): MultiMap[K, V] = {
      contents
    }

    override def clear() {
      contents = MultiMap.empty[K, V]
    }
  }
