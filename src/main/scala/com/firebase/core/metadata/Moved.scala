/*
 * Namespace state reported as "moved", carrying the Hostname of the new owner.
 */
package com.firebase.core.metadata

import com.firebase.core.util.Hostname

case class Moved(newOwner: Hostname) extends NamespaceState {
  val name = "moved"
}
