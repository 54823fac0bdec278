/*
 * A billing plan whose five default limits are read from FreePlan on each call, so FreePlan
 * changes apply here too.
 */
package com.firebase.core.metadata

case object LegacyPlan extends Plan {
  val name = "BILLING_PLAN_LEGACY"

  def defaultConcurrentsLimit = FreePlan.defaultConcurrentsLimit
  def defaultStorageLimit = FreePlan.defaultStorageLimit
  def defaultBandwidthLimit = FreePlan.defaultBandwidthLimit
  def defaultOpsPerSecond = FreePlan.defaultOpsPerSecond
  def defaultBytesWrittenRateLimit = FreePlan.defaultBytesWrittenRateLimit
}
