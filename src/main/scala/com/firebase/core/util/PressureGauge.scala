package com.firebase.core.util

/**
  * Generic approximation for a pressure gauge (i.e. measuring how many concurrent operations
  * happen over some period of time)
  */
trait PressureGauge {
  /**
   * Each decrement should pass the same startTime as its matching increment.
   */
  def increment(startTime: Long, currentTime: Long): Unit

  def decrement(startTime: Long, currentTime: Long): Unit

  def result(currentTime: Long): Double
}
