/*
 * Super-user message that switches billing quota enforcement on or off.
 */
package com.firebase.core.namespace

case class EnforceBillingQuota(shouldEnforce: Boolean) extends SuperUserMessage {
  override val name = "enforce_billing_quota"
}
