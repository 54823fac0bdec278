package com.firebase.core.namespace

import com.firebase.core.metadata.RulesetSource

//----------------------------------------------------------------
//-------------------- Suspended Messages ------------------------
//----------------------------------------------------------------

case class SuspendedListen(msg: Listen) extends SuspendedMessage with Suspendable {
  override def statName: MessageName = MessageNames.Listen
  /**
   * Derived from the same MessageNames entry as statName, so both stay in step.
   */
  override def name: RulesetSource = MessageNames.Listen.toString
}
