package com.firebase.util.stats

import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of the named stats collections.
 */
object Stats {
  private val collections = new ConcurrentHashMap[String, StatsCollection]()

  /**
   * Returns the collection registered under name, creating it on first use, so the owner (make)
   * and the reporters (get) share it whichever comes first.
   */
  def get(name: String): StatsCollection = collections.computeIfAbsent(name, _ => new StatsCollection)

  def make(name: String): StatsCollection = get(name)

  /**
   * Growth of a counter between two readings; the subtraction wraps, so a counter that overflowed
   * in between still gives the right difference.
   */
  def delta(oldValue: Long, newValue: Long): Long = newValue - oldValue
}
