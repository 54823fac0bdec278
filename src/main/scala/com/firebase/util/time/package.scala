/*
 * Defines epoch-millisecond aliases and implicit extensions that build Scala Deadline values from
 * wall-clock milliseconds, taken from a Date, the system clock or a java.time.Clock. These
 * deadlines compare only with each other, not with Deadline.now, which reads a monotonic
 * nanosecond clock.
 */
package com.firebase.util

import java.util.concurrent.TimeUnit

import scala.concurrent.duration.{Deadline, FiniteDuration}

package object time {

  /**
   * Milliseconds since the epoch.
   */
  type UnixMilliseconds = Long

  /**
   * Seconds since the epoch.
   */
  type UnixSeconds = Long

  implicit class DateExtensions(val date: java.util.Date) extends AnyVal {

    def deadline: Deadline = Deadline(FiniteDuration(date.getTime, TimeUnit.MILLISECONDS))

  }

  implicit class DeadlineObjectExtensions(val deadline: Deadline.type) extends AnyVal {

    def nowInMillis: Deadline = time.nowInMillis

  }

  implicit class DeadlineExtensions(val deadline: Deadline) extends AnyVal {

    /**
     * Turns negative once the deadline has passed; a deadline 500 ms past nowInMillis gives 500
     * milliseconds.
     */
    def timeLeftInMillis: FiniteDuration = deadline - Deadline.nowInMillis

  }

  implicit class ClockExtensions(val clock: java.time.Clock) extends AnyVal {

    /**
     * Like nowInMillis, but read from this clock.
     */
    def now: Deadline = Deadline(FiniteDuration(clock.millis, TimeUnit.MILLISECONDS))

  }

  def nowInMillis: Deadline = Deadline(FiniteDuration(System.currentTimeMillis, TimeUnit.MILLISECONDS))

}
