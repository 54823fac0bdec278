package com.firebase.util.stats

/**
 * A Metric over a Histogram, guarded by this object's lock.
 */
class BlockingHistogramMetric extends Metric {
  private val hist = new Histogram()

  override def add(n: Double): Unit = synchronized {
    hist.add(n)
  }

  /**
   * A copy of everything added so far; later adds do not change it.
   */
  def histogram: Histogram = synchronized {
    hist.clone()
  }
}
