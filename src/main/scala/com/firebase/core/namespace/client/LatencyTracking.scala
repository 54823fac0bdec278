package com.firebase.core.namespace.client

import com.firebase.core.namespace.client.LatencyTracking._
import com.firebase.core.stats.NamespaceStats

import scala.concurrent.duration._

/**
  * Shared latency tracking logic for whatever hosts the operation handling.
  */
private object LatencyTracking {

  /**
    * Minimum threshold for query latency to be deemed a slow query.
    */
  private[LatencyTracking] val LATENCY_FLAG_THRESHOLD = 10.seconds.toMillis

}

trait LatencyTracking {

  protected def nsStats: NamespaceStats

  /**
   * Latency is in milliseconds, to match the 10,000 ms threshold, and every call is logged under
   * its operation name.
   */
  protected def logLatency(opName: String, latency: Long): Unit = {
    // Latency is narrowed to an Int; in millis the worst latency would be ~24 days before
    // integer overflow
    nsStats.logOperationLatency(opName, latency.toInt)

    // It's a "slow query" if it's above our threshold
    if (latency >= LATENCY_FLAG_THRESHOLD) {
      // The bound is inclusive, so exactly 10000 ms counts as slow and is logged here as well as
      // in the per-operation latency.
      nsStats.logSlowOperation(latency.toInt)
    }
  }

}
