/*
 * Carries a SuspendedMessage together with its timing info and protocol as a namespace envelope
 * named with the suspended query prefix.
 */
package com.firebase.core.namespace

import com.firebase.util.misc.Protocol

/** An envelope for a suspended message.
  */
case class SuspendedEnvelope(message: SuspendedMessage,
                             timingInfo: SuspendableTimingInfo,
                             protocol: Protocol)
  extends NamespaceEnvelope {
  override def namePrefix: String = "suspended_query_internal"
}
