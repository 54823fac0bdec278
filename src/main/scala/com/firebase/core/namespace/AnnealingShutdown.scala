/*
 * A shutdown namespace message that carries the Hostname of the new owner.
 */
package com.firebase.core.namespace
import com.firebase.core.util.Hostname

case class AnnealingShutdown(newOwner: Hostname) extends LeaseExemptedSuperUserMessage with ShutdownNamespaceMessage {
  override val name: String = "shutdown"
}
