package com.firebase.util.stats

/**
 * A metric records data points from which a distribution is computed.
 */
trait Metric {
  def add(n: Double): Unit
}
