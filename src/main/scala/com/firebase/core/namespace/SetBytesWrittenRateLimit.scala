/*
 * Super-user message setting an optional bytes-written rate limit as a Long.
 */
package com.firebase.core.namespace

case class SetBytesWrittenRateLimit(n: Option[Long]) extends SuperUserMessage {
  override val name = "set_bytes_written_rate_limit"
}
