/*
 * Counts events over about the last 1024 ms in eight LongAdder buckets of 128 ms each, chosen from
 * the low bits of the clock. incrementWindow clears the buckets it skips when moving to a new one,
 * or all of them after a full idle interval. windowValue re-sums the buckets at most once per
 * interval and otherwise returns a cached total.
 */
package com.firebase.core.stats

import java.time.Clock
import java.util.concurrent.atomic.{AtomicLong, LongAdder}

// Sliding window of intervalMillis.
final class SlidingWindow(val clock: Clock = Clock.systemUTC()) extends WindowedStat {
  private val intervalMillis = 1024
  // number of buckets of granularity
  private val numBuckets = 8
  /**
   * Since 1024 is a power of two, now & mask equals now % 1024.
   */
  private val mask = intervalMillis - 1
  private val buckets = Array.fill(numBuckets)(new LongAdder())
  private val bucketSize = intervalMillis / numBuckets
  /**
   * Maps each millisecond offset within the interval to its bucket; for example, offset 300 / 128
   * gives bucket 2.
   */
  private val bucketLookupTable = Array.tabulate(intervalMillis)(_ / bucketSize)

  private val currentBucket = new AtomicLong()
  private val forceInvalidateTime = new AtomicLong(clock.millis())

  @volatile private var cachedValue: Long = 0
  private val invalidateTime = new AtomicLong(clock.millis())

  override def incrementWindow(count: Int = 1): Unit = {
    val now = clock.millis()
    // find the right bucket:
    val bucketIdx = bucketLookupTable((now & mask).asInstanceOf[Int])
    val forceInvalidate = forceInvalidateTime.get()
    val previousBucket = currentBucket.get()

    // The compare-and-set lets exactly one thread perform the full clear and push the deadline one
    // interval ahead.
    if (forceInvalidate <= now &&
      forceInvalidateTime.compareAndSet(forceInvalidate, now + intervalMillis)) {
      // invalidate all buckets if we're due for a forced invalidation
      var i = 0
      while (i < numBuckets) {
        buckets(i).reset()
        i += 1
      }
      currentBucket.set(bucketIdx)
    } else if (previousBucket != bucketIdx && currentBucket.compareAndSet(previousBucket, bucketIdx)) {
      // reset all the buckets between the old and new index
      buckets(bucketIdx).reset()
      // Clears the buckets strictly between the old and new index, wrapping around; for example,
      // moving from 6 to 1 clears 7 and 0.
      var i = (previousBucket + 1) % numBuckets
      while (i != bucketIdx) {
        buckets(i.toInt).reset()
        i = (i + 1) % numBuckets
      }
      // Each bucket change postpones the full clear, so it fires only when the index has not
      // changed for an entire interval.
      forceInvalidateTime.compareAndSet(forceInvalidate, now + intervalMillis)
    }

    buckets(bucketIdx).add(count)
  }

  private def shouldInvalidateCache: Boolean = {
    val now = clock.millis()
    val t = invalidateTime.get()
    // Only the caller that wins the compare-and-set recomputes the sum; other callers read the
    // cached value.
    t <= now && invalidateTime.compareAndSet(t, now + intervalMillis)
  }

  override def windowValue: Long = {
    if (shouldInvalidateCache) {
      var sum: Long = 0
      var i = 0
      while (i < numBuckets) {
        sum += buckets(i).sum()
        i += 1
      }
      cachedValue = sum
    }

    cachedValue
  }
}
