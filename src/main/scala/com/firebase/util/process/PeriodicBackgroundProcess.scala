package com.firebase.util.process

import java.lang.reflect.InvocationTargetException

import com.twitter.conversions.DurationOps._
import com.twitter.util.{Duration, Time}

/**
 * A BackgroundProcess that fires once per period
 */
abstract class PeriodicBackgroundProcess(name: String, period: Duration, interruptable: Boolean)
  extends BackgroundProcess(name, interruptable) {

  def this(name: String, period: Duration) = this(name, period, true)

  /**
   * Calculates the time until the next interval of the given period
   *
   * @return the time that should be spent sleeping until the next invocation
   */
  protected def nextRun(): Duration = {
    val t = Time.now + period
    // Longer periods align to a whole multiple of the period plus one second. For example, a 10s
    // period at 103s gives 113/10*10+1 = 111, so the sleep is 8s.
    if (period > 1.second) {
      Time.fromSeconds(t.inSeconds / period.inSeconds * period.inSeconds + 1) - Time.now
    } else {
      t - Time.now
    }
  }

  override def runLoop(): Unit = {
    val delay = nextRun().inMilliseconds
    // Thread.sleep rejects negative values.
    if (delay > 0) Thread.sleep(delay)
    periodic()
  }

  @throws[IllegalAccessException]
  @throws[InvocationTargetException]
  def periodic(): Unit
}
