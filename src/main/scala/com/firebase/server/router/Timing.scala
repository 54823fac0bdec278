/*
 * Times a by-name block and reports its duration in milliseconds, even when the block throws.
 */
package com.firebase.server.router

import com.firebase.core.stats.GlobalStats
import com.firebase.util.logging.Logging
import com.twitter.util.Time

trait Timing extends Logging {
  def withTiming[T](blockName: String, timeRecorder: Option[Long => Unit] = None)(block: => T): T = {
    val start = Time.now
    try {
      block
    } finally {
      val duration = (Time.now - start).inMilliseconds.toInt
      // A supplied recorder replaces the global per-block pipeline stat.
      timeRecorder match {
        case Some(func) => func(duration)
        case None => GlobalStats.addPipelineTime(blockName, duration)
      }
    }
  }
}
