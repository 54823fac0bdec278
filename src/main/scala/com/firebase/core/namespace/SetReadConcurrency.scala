/*
 * Super-user message setting an optional read concurrency value as a Long.
 */
package com.firebase.core.namespace

case class SetReadConcurrency(concurrency: Option[Long]) extends SuperUserMessage {
  override val name = "set_read_concurrency"
}
