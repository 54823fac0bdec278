package com.firebase.core.namespace

/**
 * The field is spelled conurrency, and named arguments must use that spelling.
 */
case class SetReadConcurrency(conurrency: Option[Long]) extends SuperUserMessage {
  override val name = "set_read_concurrency"
}
