/*
 * Holds the limits of a read: an optional suspend switch and an optional absolute deadline in
 * epoch milliseconds, which the companion computes from a clock.
 */
package com.firebase.util.data

import java.time.Clock

import com.firebase.util.misc.BooleanSwitch

// The clock sits in a second parameter list, so it takes no part in equality.
case class ReadContext private (suspendSwitch: Option[BooleanSwitch],
                                deadlineMillis: Option[Long])
                               (private[this] val clock: Clock) {}

object ReadContext {
  def TODO(clock: Clock = Clock.systemUTC) =
    new ReadContext(suspendSwitch = None,
                    deadlineMillis = None)(clock)

  /**
   * The deadline is the clock's current time plus the timeout, so a clock at 1000 and a
   * timeoutMillis of 250 give Some(1250).
   */
  def apply(timeoutMillis: Long,
            signal: Option[BooleanSwitch],
            clock: Clock): ReadContext = {
    new ReadContext(
      suspendSwitch = signal,
      deadlineMillis = Some(clock.millis + timeoutMillis)
    )(clock)
  }

  case object SuspendedQueryException extends RuntimeException
}
