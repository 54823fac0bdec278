package com.firebase.util.stats

/**
 * Reference-counted timer: counts the milliseconds during which at least one timing is running,
 * so overlapping timings are counted once. Times are System.nanoTime values.
 */
class RCTimingCounter {
  private var running = 0
  private var since = 0L
  private var totalNanos = 0L

  def startTiming(now: Long): Unit = synchronized {
    if (running == 0) since = now
    running += 1
  }

  def stopTiming(now: Long): Unit = synchronized {
    running -= 1
    if (running == 0) totalNanos += now - since
  }

  /**
   * Includes the running part up to now, so a long timing is reported while it runs.
   */
  def get(now: Long): Long = synchronized {
    (if (running > 0) totalNanos + now - since else totalNanos) / 1000000
  }
}
