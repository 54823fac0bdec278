package com.firebase.util.logging

import com.firebase.util.misc.CooldownTracker

import scala.concurrent.duration.FiniteDuration

/**
 * Logs a message with the stack trace of its call site, but at most once per delay, so a
 * condition that holds on every call does not flood the log.
 */
class OccasionalStacktraceLogger(delay: FiniteDuration) extends Logging with CooldownTracker {
  def dumpStackIfEnoughTimePassed(msg: String): Unit =
    doOncePer(delay, warn(msg, new Exception(msg)), "stack")
}
