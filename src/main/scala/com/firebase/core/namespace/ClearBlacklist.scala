/*
 * Declares a field-free singleton super-user message whose name is clear_blacklist.
 */
package com.firebase.core.namespace

case object ClearBlacklist extends SuperUserMessage {
  override val name = "clear_blacklist"
}
