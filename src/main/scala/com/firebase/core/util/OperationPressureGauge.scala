/*
 * Tracks load separately for reads, writes and other operations by routing each increment,
 * decrement and result call to one of three PressureGauge instances. Every call is stamped with
 * the current millis from one shared Clock, while the caller supplies the operation's start time.
 * The companion factory builds the three gauges as LinearPressureGauge instances with their own
 * lambdas.
 */
package com.firebase.core.util

import java.time.Clock

object OperationPressureGauge {

  case class OperationPressureStats(readPressure: Double, writePressure: Double, otherPressure: Double)

  def withLinearPressureGauge(readLambda: Double,
                              writeLambda: Double,
                              otherLambda: Double,
                              clock: Clock = Clock.systemUTC()): OperationPressureGauge = {
    // The clock is read once so all three gauges start their internal step clocks at the same
    // instant.
    val now = clock.millis()
    new OperationPressureGauge(
      new LinearPressureGauge(now, readLambda),
      new LinearPressureGauge(now, writeLambda),
      new LinearPressureGauge(now, otherLambda),
      clock
    )
  }

}

class OperationPressureGauge(readPressureGauge: PressureGauge,
                             writePressureGauge: PressureGauge,
                             otherPressureGauge: PressureGauge,
                             clock: Clock) {

  import OperationPressureGauge._

  /**
   * Reads the clock once per call and hands that millis value to f; increments and decrements pass
   * it to the gauge as currentTime, alongside the caller's startTime.
   */
  private def withCurrentTime[T](f: Long => T): T = {
    val now = clock.millis()
    f(now)
  }

  def incrementRead(startTime: Long): Unit = {
    withCurrentTime(timestamp => readPressureGauge.increment(startTime, timestamp))
  }

  def incrementWrite(startTime: Long): Unit = {
    withCurrentTime(timestamp => writePressureGauge.increment(startTime, timestamp))
  }

  def incrementOther(startTime: Long): Unit = {
    withCurrentTime(timestamp => otherPressureGauge.increment(startTime, timestamp))
  }

  def decrementRead(startTime: Long): Unit = {
    withCurrentTime(timestamp => readPressureGauge.decrement(startTime, timestamp))
  }

  def decrementWrite(startTime: Long): Unit = {
    withCurrentTime(timestamp => writePressureGauge.decrement(startTime, timestamp))
  }

  def decrementOther(startTime: Long): Unit = {
    withCurrentTime(timestamp => otherPressureGauge.decrement(startTime, timestamp))
  }

  def result(): OperationPressureStats = {
    withCurrentTime {
      timestamp => {
        // All three gauges are read at one timestamp, so the stats describe a single instant. With
        // the factory's linear gauges, each value is the inflight count plus lambda times the
        // accumulated millis. For example, 2 inflight operations, 500 accumulated ms and a lambda
        // of 0.001 give 2.5.
        OperationPressureStats(
          readPressure = readPressureGauge.result(timestamp),
          writePressure = writePressureGauge.result(timestamp),
          otherPressure = otherPressureGauge.result(timestamp)
        )
      }
    }
  }
}
