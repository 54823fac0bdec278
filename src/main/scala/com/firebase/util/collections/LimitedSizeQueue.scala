package com.firebase.util.collections

import java.util.concurrent.atomic.{AtomicLong, AtomicInteger}
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Size bounded queue (i.e. stops growing when a certain size has been reached). The size of the queue
 is determined both by the amount of elements but also by their heap size.
 *
 * @param maxHeapSize  the maximum total heap size for the elements of the queue
 * @param maxSize  the maximum number of elements in the queue
 */
class LimitedSizeQueue[T](estimator: HeapSizeEstimator[T], maxHeapSize: Long, maxSize: Int)   {

  private val queue = new ConcurrentLinkedQueue[T]()
  private val currHeapSize = new AtomicLong()
  private val currQueueSize = new AtomicInteger()

  /**
   * isEmpty reads the queue while size reads a separate counter, so the two can briefly disagree
   * during an add or poll.
   */
  def isEmpty: Boolean = queue.isEmpty
  def heapSize: Long = currHeapSize.get()
  def size: Int = currQueueSize.get()

  def offer(e: T): Boolean = synchronized {
    // Accepted only if both limits still hold after adding, e.g. heap 90 plus estimate 10 with max
    // 100 fits.
    if (currHeapSize.get() + estimator.estimate(e) <= maxHeapSize &&
      currQueueSize.get() < maxSize) {

      forceAdd(e)
      true
    } else {
      false
    }
  }

  /**
   * Ignores both limits, so size and heapSize may end up above maxSize and maxHeapSize.
   */
  def forceAdd(e: T) {
    queue.offer(e)
    currQueueSize.getAndIncrement
    currHeapSize.getAndAdd(estimator.estimate(e))
  }

  /** The head of the queue without removing it, or null when empty. */
  def peek(): T = queue.peek()

  def poll(): T = {
    val e = queue.poll()
    if (e != null) {
      currQueueSize.getAndDecrement
      // The element is estimated again here, so the estimate must match the one used when it was
      // added or heapSize drifts.
      currHeapSize.addAndGet(-estimator.estimate(e))
    }
    e
  }
}
