package com.firebase.util.collections

import scala.concurrent.duration.FiniteDuration

import java.time._
/**
 * A basic implementation to keep track of elements and when they were last added, removing
 * them after a set time to live duration.
 *
 * @param ttl time to live duration
 * @param clock optional clock used to set timestamps
 *
 */
class ConcurrentBlacklist[A](ttl: FiniteDuration,
                             clock: Clock = Clock.systemUTC()) {

  private[this] val ttlMap = new ConcurrentHashMap[A, Long]()

  /**
   * Checks if blacklist contains element.
   */
  def contains(elem: A): Boolean = {
    ttlMap.get(elem) match {
      case None => false
      case Some(t) => t >= clock.millis
    }
  }

  /**
   * Adds elem, or renews its timestamp if it has expired.
   *
   * @param elem element to add
   * @return true if elem was not already present
   */
  def addIfAbsent(elem: A): Boolean = {

    val now = clock.millis
    val expiry = now + ttl.toMillis

    ttlMap.get(elem) match {
      case None =>
        val added = ttlMap.putIfAbsent(elem, expiry).isEmpty

        // Periodically run the gc whenever a put succeeds
        if (added) gc()

        added
      case Some(t) =>
        if (t < now) {
          // concurrently we may have multiple threads trying to touch the expired
          // element but only one can win the replace race
          ttlMap.replace(elem, t, expiry)
        }
        else false
    }
  }

  private[this] def gc(): Unit = {
    val now = clock.millis
    for ((k, v) <- ttlMap.toMap) {
      if (v < now) ttlMap.remove(k, v)
    }
  }
}
