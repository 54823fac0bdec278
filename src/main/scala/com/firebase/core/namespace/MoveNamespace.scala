/*
 * Super-user message pairing an OwnershipTransition with the new owning Hostname.
 */
package com.firebase.core.namespace

import com.firebase.core.util._

case class MoveNamespace(transition: OwnershipTransition, newOwner: Hostname) extends SuperUserMessage {
  override val name = "move_namespace"
}
