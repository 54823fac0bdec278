/*
 * Metered billing plan with 200000 concurrents and Long.MaxValue for its storage and bandwidth
 * limits.
 */
package com.firebase.core.metadata

case object MeteredPlan extends Plan {
  override val name = "BILLING_PLAN_METERED"
  override def defaultConcurrentsLimit: Int = 200000
  override def defaultStorageLimit: Long = Long.MaxValue
  override def defaultBandwidthLimit: Long = Long.MaxValue
}
