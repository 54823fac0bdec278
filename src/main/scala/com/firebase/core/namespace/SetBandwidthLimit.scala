/*
 * Super-user message setting an optional bandwidth limit as a Long.
 */
package com.firebase.core.namespace

case class SetBandwidthLimit(limit: Option[Long]) extends SuperUserMessage {
  override val name = "set_bandwidth_limit"
}
