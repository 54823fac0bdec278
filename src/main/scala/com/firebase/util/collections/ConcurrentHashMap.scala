/*
 * Exposes a java.util.concurrent.ConcurrentHashMap as a Scala concurrent map by wrapping it in the
 * standard converter wrapper.
 */
package com.firebase.util.collections

import scala.collection.convert.Wrappers.JConcurrentMapWrapper

class ConcurrentHashMap[A, B](underlying: java.util.concurrent.ConcurrentHashMap[A, B])
  extends JConcurrentMapWrapper[A, B](underlying) {
  /**
   * Defaults match the Java constructor's own defaults.
   */
  def this(initialCapacity: Int = 16, loadFactor: Float = 0.75f, concurrencyLevel: Int = 16) =
    this(new java.util.concurrent.ConcurrentHashMap[A, B](initialCapacity, loadFactor, concurrencyLevel))
}
