/*
 * Declares a super-user message named stop_transient_pause carrying a String id, equal when ids
 * match.
 */
package com.firebase.core.namespace

case class StopTransientPause(id: String) extends SuperUserMessage {
  override val name = "stop_transient_pause"
}
