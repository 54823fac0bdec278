/*
 * Declares a super-user message named start_transient_pause carrying a String id, equal when ids
 * match.
 */
package com.firebase.core.namespace

case class StartTransientPause(id: String) extends SuperUserMessage {
  override val name = "start_transient_pause"
}
