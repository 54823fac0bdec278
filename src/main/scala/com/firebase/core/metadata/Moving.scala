/*
 * Namespace state reported as "moving", carrying the Hostname of the new owner.
 */
package com.firebase.core.metadata

import com.firebase.core.util.Hostname

case class Moving(newOwner: Hostname) extends NamespaceState {
  val name = "moving"
}
