/*
 * Insertion-ordered set that drops its oldest elements whenever an add pushes the size past
 * capacity.
 */
package com.firebase.util.collections

class FifoCappedSet[T](capacity: Int) extends collection.mutable.LinkedHashSet[T] {
  require(capacity > 0)

  override def add(element: T): Boolean = {
    val result = super.add(element)
    // The new element sits last and capacity is at least one, so it is never evicted here.
    while (size > capacity) {
      remove(head)
    }
    result
  }
}
