/*
 * Priority queue that releases elements in ascending priority, and releases equal priorities in
 * the order they were offered. Each offered element is wrapped with its priority and a rising
 * sequence number inside a java.util.PriorityQueue, and peek, poll and iteration unwrap it again.
 */
package com.firebase.util.collections

import java.util
import java.util.AbstractQueue

import StablePriorityQueue.Entry

/**
 * A priority queue that is stable with respect to insertion order.
 *
 * @tparam T The element type.
 *
 * @param priority maps elements to their priority.
 */
class StablePriorityQueue[T](priority: T => Int) extends AbstractQueue[T] {
  private val delegate = new util.PriorityQueue[Entry[T]](11)

  /**
   * Incremented before each wrap, so the first element gets 1; it only breaks ties.
   */
  private var sequence = 0L

  override def offer(e: T): Boolean = {
    sequence += 1L
    // Priority is computed once here, so later changes to the element do not reorder it.
    val wrapper = Entry(priority(e), sequence, e)
    delegate.offer(wrapper)
  }

  override def peek(): T = unwrap(delegate.peek())

  override def poll(): T = unwrap(delegate.poll())

  override def size: Int = delegate.size()

  /**
   * Follows the heap's internal layout, not priority order.
   */
  override def iterator(): util.Iterator[T] = new util.Iterator[T] {
    val delegateIterator = delegate.iterator()

    override def hasNext = delegateIterator.hasNext

    override def next() = unwrap(delegateIterator.next())

    override def remove() = delegateIterator.remove()
  }

  /**
   * An empty delegate returns null, which is passed on as null for T.
   */
  private def unwrap(wrapper: Entry[T]): T = if (wrapper == null) null.asInstanceOf[T] else wrapper.contents

}

object StablePriorityQueue {

  sealed case class Entry[T](priority: Int, sequenceNumber: Long, contents: T) extends Ordered[Entry[T]] {

    /**
     * Priorities 5 and 5 with sequences 1 and 3 fall back to the sequence, so the earlier offer
     * sorts first.
     */
    override def compare(that: Entry[T]): Int = Integer.compare(this.priority, that.priority) match {
      case 0 => java.lang.Long.compare(this.sequenceNumber, that.sequenceNumber)
      case c => c
    }
  }

}
