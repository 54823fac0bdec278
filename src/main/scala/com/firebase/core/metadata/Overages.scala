package com.firebase.core.metadata

import java.util.concurrent.TimeUnit

import com.firebase.util.misc.FeatureFlags

import com.twitter.util.{Duration, Time}

/**
 * GRACE_PERIOD reads the flag once, on first use of this object, so later flag changes are not
 * picked up.
 */
object Overages {
  /**
   * When each plan went over its quota.
   */
  type QuotaOverages = Map[Plan, Time]

  // Grace period for overage
  val GRACE_PERIOD = Duration(FeatureFlags.GracePeriodDurationHours.value, TimeUnit.HOURS)

  // Map from plan to time, empty by default
  val default = Map.empty[Plan, Time]
}
