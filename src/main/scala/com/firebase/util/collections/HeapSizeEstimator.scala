package com.firebase.util.collections

/**
 * LimitedSizeQueue estimates a value both when adding and when polling it, so results must be
 * stable per value.
 */
trait HeapSizeEstimator[T] {
  /**
   * @return Estimation in *bytes* to the heap size used by value
   */
  def estimate(value: T): Long
}
