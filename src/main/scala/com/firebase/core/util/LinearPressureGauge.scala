package com.firebase.core.util

/**
  * Pressure gauge approximation which assigns a fixed weight of `lambda` to each millisecond
  * that an operation runs. The assumption here is that the cost of an operation is a linear
  * additive factor (as opposed to being exponentially more or less expensive than operations
  * which are currently running).
  */
class LinearPressureGauge(currentTime: Long, lambda: Double) extends PressureGauge {

  // Accumulated value for completed operations
  private var pressure = 0L

  // Number of inflight elements.
  private var numElements = 0

  // lastStep must be initialized to the current time, otherwise the first operation
  // will get an unearned windfall of pressure.
  private var lastStep = currentTime

  def increment(startTime: Long, currentTime: Long): Unit = {
    step(currentTime)
    // Adds the time that passed before registration. Decrement subtracts the full run, so a
    // finished operation nets zero.
    pressure += currentTime - startTime
    numElements += 1
  }

  def decrement(startTime: Long, currentTime: Long): Unit = {
    step(currentTime)
    pressure -= currentTime - startTime
    numElements -= 1
  }

  /**
    * Bring the internal clock up to the current time. This needs to apply the pressure for
    * all inflight operations from the previous step up to this new current time.
    * @param currentTime The current time in millis
    */
  private def step(currentTime: Long): Unit = {
    val diff = currentTime - lastStep
    // A currentTime earlier than lastStep leaves the clock where it is.
    if (diff > 0) {
      lastStep = currentTime

      // Apply the pressure of all inflight elements for the time between steps
      pressure += diff * numElements
    }
  }

  /**
   * Example, lambda 0.01: an op starts at 100 and is incremented at 100. A result at 150 sees
   * pressure 50, giving 1 + 0.01*50 = 1.5. After a decrement at 200 it is 0.
   */
  def result(currentTime: Long): Double = {
    step(currentTime)
    LinearPressureGauge.computePressure(numElements, pressure, lambda)
  }
}

object LinearPressureGauge {

  def computePressure(numElements: Int, pressure: Long, lambda: Double): Double = {
    numElements + lambda * pressure
  }

}
