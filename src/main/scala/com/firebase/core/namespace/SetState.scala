/*
 * Super-user message carrying a NamespaceState to set, named set_state.
 */
package com.firebase.core.namespace

import com.firebase.core.metadata.NamespaceState

case class SetState(state: NamespaceState) extends SuperUserMessage {
  override val name = "set_state"
}
