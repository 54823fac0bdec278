/*
 * Wraps a Listen as a suspended message, carrying no credentials, unlike SuspendedGet.
 */
package com.firebase.core.namespace

//----------------------------------------------------------------
//-------------------- Suspended Messages ------------------------
//----------------------------------------------------------------

case class SuspendedListen(msg: Listen) extends SuspendedMessage with Suspendable {
  /**
   * Stats and name both reuse the Listen name.
   */
  override def statName: MessageName = MessageNames.Listen
  override def name: String = MessageNames.Listen.toString
}
