package com.firebase.util.logging

import java.util.concurrent.atomic.AtomicLong

import scala.concurrent.duration.FiniteDuration

/**
 * Logs a message with the stack trace of its call site, but at most once per delay, so a
 * condition that holds on every call does not flood the log.
 */
class OccasionalStacktraceLogger(delay: FiniteDuration) extends Logging {
  private val lastDump = new AtomicLong(Long.MinValue)

  def dumpStackIfEnoughTimePassed(msg: String): Unit = {
    val now = System.nanoTime()
    val last = lastDump.get()
    // Only the caller that wins the swap logs, so concurrent callers never log twice.
    if ((last == Long.MinValue || now - last >= delay.toNanos) && lastDump.compareAndSet(last, now)) {
      warn(msg, new Exception(msg))
    }
  }
}
