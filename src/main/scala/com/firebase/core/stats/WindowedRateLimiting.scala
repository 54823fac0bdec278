package com.firebase.core.stats

import com.firebase.util.misc.FeatureFlags

trait WindowedRateLimiting {
  private val LOW_WATERMARK: Long = FeatureFlags.ResponseRateLowWatermark.value // Activate throttling if the rate is higher than this...
  private val HIGH_WATERMARK: Double = FeatureFlags.ResponseRateHighWatermark.value // Divisor applied to the concurrent count to get the delay.

  val responseRate: WindowedStat = new SlidingWindow() // Response rate in the sliding window.

  /**
   * Zero until the window count reaches LOW_WATERMARK; then 50 concurrents with divisor 10.0 gives
   * 5.0 seconds. Throws ClassCastException unless mixed into NamespaceStats.
   */
  def packetFlushDelayInSeconds: Double = {
    val numResponsesInWindow = responseRate.windowValue
    if (numResponsesInWindow < LOW_WATERMARK) {
      0.0
    } else {
      (this.asInstanceOf[NamespaceStats]).nonForgeConcurrents / HIGH_WATERMARK
    }
  }
}
