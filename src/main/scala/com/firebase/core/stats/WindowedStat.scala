/*
 * Contract for a counter that is incremented by count and read over a time window.
 */
package com.firebase.core.stats

trait WindowedStat {
  def incrementWindow(count: Int = 1): Unit
  def windowValue: Long
}
