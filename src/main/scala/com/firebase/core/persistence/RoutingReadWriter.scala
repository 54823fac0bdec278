package com.firebase.core.persistence

import scala.util.Try

trait RoutingReadWriter extends RoutingReader {
  /**
   * Defaults to readCurrent, so read yields the concrete RoutingConfig unless overridden.
   */
  def read(): Try[IRoutingConfig] = readCurrent()
  def readCurrent(): Try[RoutingConfig]
}

object RoutingReadWriter {
  /**
    * A transition is valid when the timestamp does not go backwards and either:
    *  - the version is incremented and the new config is pending, or
    *  - the version stays the same, the config goes from pending to active,
    *    and neither the v-nodes nor the overrides change.
    */
  def isValidTransition(prev: RoutingConfig, next: RoutingConfig): Boolean = {
    val isVersionIncrement = next.version == prev.version + 1
    val isLaterTimestamp = next.timestampMs >= prev.timestampMs
    val isPendingToActive = next.version == prev.version && prev.pending && !next.pending
    val noClusterChanges = (prev.vnodes == next.vnodes) && (prev.overrides == next.overrides)
    // E.g. v3 active to v4 pending passes; v4 pending to v4 active passes only with identical
    // vnodes and overrides.
    isLaterTimestamp && ((isVersionIncrement && next.pending) || (isPendingToActive && noClusterChanges))
  }
}
