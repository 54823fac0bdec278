package com.firebase.core.namespace

import scala.concurrent.duration._

/** Timing information for a suspendable envelope.
  *
  * @param creationTimeMillis The time (ms after epoch) when this envelope was created
  * @param timeout The timeout for this envelope, from the time it was created
  * @param prevExecutionTimeMillis The amount of time (ms) spent executing this envelope previously.
  */
case class SuspendableTimingInfo(
                                    creationTimeMillis: Long,
                                    timeout: FiniteDuration,
                                    prevExecutionTimeMillis: Long) {

  /** The remaining timeout for a message, from the time it was created, in milliseconds.
    * May be negative.
    */
  def remainingTimeout: Long = {
    (creationTimeMillis + timeout.toMillis) - System.currentTimeMillis()
  }

  /** Adds execution time to the previous execution time.
    *
    * @param millis Amount of time in milliseconds to add
    */
  def addExecutionTime(millis: Long): SuspendableTimingInfo = {
    // Returns a new instance and leaves this one unchanged, so callers must keep the result. For
    // example, 200 ms spent earlier plus 50 gives 250 ms. The millis are added without an overflow
    // check.
    copy(prevExecutionTimeMillis = prevExecutionTimeMillis + millis)
  }
}
