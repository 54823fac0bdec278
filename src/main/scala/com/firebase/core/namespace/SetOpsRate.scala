/*
 * Super-user message setting an optional operations-per-second rate as a Long.
 */
package com.firebase.core.namespace

case class SetOpsRate(opsPerSec: Option[Long]) extends SuperUserMessage {
  override val name = "set_ops_rate"
}
