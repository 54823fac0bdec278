/*
 * Keeps samples in two t-digest windows, current and previous, and rotates them every swapPeriodMs
 * of the given clock. Both add and distribution run updateCycle first under the object lock, so a
 * distribution covers the latest one to two periods, with sum and count merged from both windows.
 */
package com.firebase.util.stats

import java.time.Clock

import com.tdunning.math.stats.MergingDigest

class TDigestMetric(swapPeriodMs: Long = 60 * 1000, clock: Clock = Clock.systemUTC()) extends Metric {
  private var prevDigest = new MergingDigest(100)
  private var curDigest = new MergingDigest(100)
  private var prevSum = 0d
  private var curSum = 0d

  private var cycleStart = clock.millis
  override def add(n: Double): Unit = {
    synchronized {
      updateCycle()
      curDigest.add(n)
      curSum += n
    }
  }

  def distribution(): Distribution = {
    synchronized {
      updateCycle()
      val merged = TDigestMetric.merge(prevDigest, curDigest)
      // When both windows are empty this returns EMPTY, which also keeps average from dividing by
      // zero.
      if (merged.size() == 0) {
        return Distribution.EMPTY
      }
      val mergedSum = curSum + prevSum
      Distribution(
        count = merged.size(),
        sum = mergedSum,
        minimum = merged.getMin,
        maximum = merged.getMax,
        average = mergedSum / merged.size(),
        p50 = merged.quantile(0.5),
        p90 = merged.quantile(0.90),
        p95 = merged.quantile(0.95),
        p99 = merged.quantile(0.99)
      )
    }
  }

  private def updateCycle(): Unit = {
    // With swapPeriodMs 60000 and 150000 ms elapsed, periodPassed is 2, so cycleStart moves by
    // 120000 and the previous window is cleared, since the current data is over a period old.
    val periodPassed = (clock.millis() - cycleStart) / swapPeriodMs
    if (periodPassed > 0) {
      cycleStart += swapPeriodMs * periodPassed
      if (periodPassed > 1) {
        // it has been at least 2 cycles since we received data
        prevDigest = new MergingDigest(100)
        prevSum = 0
      } else {
        prevDigest = curDigest
        prevSum = curSum
      }
      curDigest = new MergingDigest(100)
      curSum = 0
    }
  }
}

object TDigestMetric {
  private def merge(digests: MergingDigest*): MergingDigest = {
    val merged = new MergingDigest(100)
    digests.foreach(digest => {
      if (digest.size() > 0) {
        merged.add(digest)
      }
    })
    merged
  }
}
