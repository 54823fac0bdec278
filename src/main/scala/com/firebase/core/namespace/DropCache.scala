/*
 * Declares a field-free singleton super-user message named drop_cache, so every use shares one
 * instance.
 */
package com.firebase.core.namespace

case object DropCache extends SuperUserMessage {
  override val name = "drop_cache"
}
