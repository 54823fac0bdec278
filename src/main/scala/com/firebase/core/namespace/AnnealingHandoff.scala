/*
 * Wraps a HandoffSignal in a lease-exempted superuser message named "handoff".
 */
package com.firebase.core.namespace

import com.firebase.core.namespace.annealing.HandoffSignal

case class AnnealingHandoff(signal: HandoffSignal) extends LeaseExemptedSuperUserMessage {
  override val name = "handoff"
}
