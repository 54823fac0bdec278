/*
 * Default limits for the free billing plan: 100 concurrents, 1 GB of storage, 10 GB of bandwidth,
 * and per-second operation and write-rate limits.
 */
package com.firebase.core.metadata

import com.twitter.conversions.StorageUnitOps._

case object FreePlan extends Plan {
  override val name = "BILLING_PLAN_FREE"
  override def defaultConcurrentsLimit: Int = 100
  override def defaultStorageLimit: Long = 1.gigabyte.bytes
  override def defaultBandwidthLimit: Long = 10.gigabytes.bytes
  def defaultOpsPerSecond: Long = 1000
  def defaultBytesWrittenRateLimit: Long = 1.megabyte.bytes
}
