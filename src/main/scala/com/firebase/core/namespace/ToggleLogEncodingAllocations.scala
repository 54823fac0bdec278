/*
 * Super-user message switching encoding allocation logging on or off.
 */
package com.firebase.core.namespace

case class ToggleLogEncodingAllocations(enabled: Boolean) extends SuperUserMessage {
  override def name: String = "toggle_log_encoding_allocations"
}
