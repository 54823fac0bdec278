/*
 * Provides a thread-safe set backed by the concurrent map, with each element stored as a key whose
 * value is Unit.
 */
package com.firebase.util.collections

case class ConcurrentHashSet[T](underlying: ConcurrentHashMap[T, Unit]) {
  def -=(elem: T): Unit = underlying -= elem

  def contains(elem: T) = underlying.contains(elem)
}

object ConcurrentHashSet {
  def empty[T] = new ConcurrentHashSet[T](new ConcurrentHashMap[T, Unit]())
}
