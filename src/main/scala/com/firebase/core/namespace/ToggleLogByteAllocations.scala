/*
 * Super-user message switching byte allocation logging on or off.
 */
package com.firebase.core.namespace

case class ToggleLogByteAllocations(enabled: Boolean) extends SuperUserMessage {
  override def name: String = "toggle_log_byte_allocations"
}
