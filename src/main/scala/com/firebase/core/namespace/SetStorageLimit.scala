/*
 * Super-user message setting an optional storage limit as a Long.
 */
package com.firebase.core.namespace

case class SetStorageLimit(limit: Option[Long]) extends SuperUserMessage {
  override val name = "set_storage_limit"
}
