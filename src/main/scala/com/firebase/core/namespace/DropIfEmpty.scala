/*
 * Declares a field-free singleton super-user message named drop_if_empty, matched by identity in
 * pattern matches.
 */
package com.firebase.core.namespace

case object DropIfEmpty extends SuperUserMessage {
  override val name = "drop_if_empty"
}
