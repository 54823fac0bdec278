/*
 * Times a synchronous or Future-returning block in milliseconds or nanoseconds, or measures the
 * bytes allocated by the current thread, and passes each result to a recorder supplied by the
 * caller. Variants taking a DynamicVariable skip timing when an outer call on the same variable is
 * already running. Allocation measurement uses a com.sun ThreadMXBean, captured while
 * canMeasureAllocatedKilobytes is initialized. When that bean is unavailable or unsupported, the
 * block runs unmeasured.
 */
package com.firebase.core.stats

import java.lang.management.ManagementFactory

import com.firebase.util.logging.Logging
import com.sun.management.ThreadMXBean
import com.twitter.util.{Time => TwTime}
import dk.brics.automaton.RegExp2
import dk.brics.automaton.RunAutomaton

import scala.concurrent.{ExecutionContext, Future}
import scala.util.{DynamicVariable, Success, Try}

object StatsHelper extends Logging {

  /**
   * Accepts a letter followed by at least one letter, digit, dot, underscore or hyphen, so
   * single-character names fail.
   */
  val VALID_BQ_STAT_NAME =
    new RunAutomaton(new RegExp2("[a-zA-Z][a-zA-Z0-9\\._\\-]+", 0).toAutomaton())

  // Measures runtime of given operation, in milliseconds. Nested calls are not timed separately.
  def timeOperation[T](op: => T, inProgress: DynamicVariable[Boolean])(
    timeRecorder: Int => Unit): T = {
    // A nested call runs op directly, so its time is counted only in the outermost recording.
    if (inProgress.value) return op
    inProgress.withValue(true) {
      val start = TwTime.now
      // The finally block records the duration even when op throws, and the exception still
      // propagates.
      try {
        op
      } finally {
        val duration = (TwTime.now - start).inMilliseconds.asInstanceOf[Int]
        timeRecorder(duration)
      }
    }
  }

  // Measures runtime of given operation, in nanoseconds. Nested calls are not timed separately.
  def timeOperationNano[T](op: => T, inProgress: DynamicVariable[Boolean])
    (timeRecorder: Long => Unit): T = {
    if (inProgress.value) return op
    inProgress.withValue(true) {
      val start = System.nanoTime()
      try {
        op
      } finally {
        val duration = (System.nanoTime() - start)
        timeRecorder(duration)
      }
    }
  }

  // Measures runtime of given operation, in nanoseconds.
  def timeOperationNano[T](op: => T)(recorder: Long => Unit): T = {
    val start = System.nanoTime()
    try {
      op
    } finally {
      recorder(System.nanoTime() - start)
    }
  }

  // Measures runtime of a non-blocking operation, in nanoseconds.
  def timeOperationNanoAsync[T](op: => Future[T])(recorder: Long => Unit)
                        (implicit ctx: ExecutionContext): Future[T] = {
    val start = System.nanoTime()
    val res = op
    // The recorder runs on ctx after the Future completes, whether it succeeded or failed. If op
    // throws before returning a Future, nothing is recorded.
    res.onComplete { _ =>
      recorder(System.nanoTime() - start)
    }
    res
  }

  // Measures runtime of given operation, in milliseconds.
  def timeOperation[T](op: => T)(recorder: Int => Unit): T = {
    val start = TwTime.now
    try {
      op
    } finally {
      val duration = (TwTime.now - start).inMilliseconds.asInstanceOf[Int]
      recorder(duration)
    }
  }

  // Measures runtime of a non-blocking operation, in milliseconds.
  def timeOperationAsync[T](op: => Future[T])(recorder: Long => Unit)
                (implicit ctx: ExecutionContext): Future[T] = {
    val start = TwTime.now
    val res = op
    res.onComplete { _ =>
      recorder((TwTime.now - start).inMilliseconds.asInstanceOf[Int])
    }
    res
  }

  // Measures kilobytes of memory allocated by current thread while executing the given operation.
  def measureAllocatedKilobytes[T](op: => T)(recorder: Long => Unit): T = {
    if (!canMeasureAllocatedKilobytes) {
      op
    } else {
      val start = allocatedBytesForCurrentThread()
      try {
        op
      } finally {
        // Integer division truncates; for example, 1500 bytes records 1.
        val bytes = (allocatedBytesForCurrentThread() - start) / 1024
        recorder(bytes)
      }
    }
  }

  def allocatedBytesForCurrentThread(): Long = {
    threadManager.getThreadAllocatedBytes(Thread.currentThread().getId)
  }

  def allocatedBytesForThreads(threads: Array[Long]): Array[Long] = {
    threadManager.getThreadAllocatedBytes(threads)
  }

  /**
   * Assigned only when the platform bean is the com.sun subtype, during initialization of
   * canMeasureAllocatedKilobytes.
   */
  private var threadManager: ThreadMXBean = _

  private val canMeasureAllocatedKilobytes: Boolean = {
    val threadMXBean = ManagementFactory.getThreadMXBean
    val enabled = threadMXBean match {
      case threadMXBean: ThreadMXBean =>
        threadManager = threadMXBean
        // Try turns any exception from the checks or the enable call into false through getOrElse.
        Try {
          if (!threadMXBean.isThreadAllocatedMemorySupported) {
            warn("Thread memory allocation not supported.")
            false
          } else if (!threadMXBean.isThreadAllocatedMemoryEnabled) {
            warn("Thread memory allocation not enabled... Trying to enable.")
            threadMXBean.setThreadAllocatedMemoryEnabled(true)
            // Re-reading the flag reports whether the enable request actually took effect.
            threadMXBean.isThreadAllocatedMemoryEnabled
          } else {
            true
          }
        }
      case _ =>
        Success(false)
    }
    enabled getOrElse false
  }

}
