/*
 * Stateless super-user message, a singleton named move_complete.
 */
package com.firebase.core.namespace

case object MoveComplete extends SuperUserMessage {
  override val name = "move_complete"
}
