/*
 * Holds realtime clients by session id in a concurrent map and publishes its size as a global
 * gauge.
 */
package com.firebase.server.realtime

import com.firebase.core.stats.GlobalStats
import com.firebase.util.collections.ConcurrentHashMap
import com.firebase.util.logging.Logging

private class SessionMap extends ConcurrentHashMap[String, RealtimeClient] with Logging {
  /**
   * An unknown id only logs and returns None, so a repeated close of one session does not fail.
   */
  override def remove(sessionId: String): Option[RealtimeClient] = {
    val removed = super.remove(sessionId)
    if (removed.isEmpty) {
      info("Cleaning up a realtime client that we don't have a record of (could be duplicate close)")
    }
    removed
  }

  GlobalStats.addRealtimeClientsGauge(() => size)
}
