/*
 * Internal message recording storage and bandwidth quota overages for a Month; statName reports it
 * under the Internal category rather than under its own name.
 */
package com.firebase.core.namespace

import com.firebase.core.metadata.Overages.QuotaOverages
import com.firebase.core.util.Date.Month

case class SetQuotaOverages(
  storageOverages: QuotaOverages,
  bandwidthOverage: QuotaOverages,
  month: Month
) extends InternalMessage {
  override val name = "set_quota_overages"
  override def statName = MessageNames.Internal
}
