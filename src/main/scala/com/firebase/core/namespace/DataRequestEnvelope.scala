/*
 * Bundles a data message with its rules debug target, export flag, client details and REST
 * metadata as one namespace envelope.
 */
package com.firebase.core.namespace

import com.firebase.util.misc.Protocol
import com.firebase.core.util.ClientInfo
import com.firebase.core.namespace.rules.engine.RulesDebugTarget

/**
 * The protocol defaults to Protocol.Unspecified when a caller omits it.
 */
case class DataRequestEnvelope(message: DataMessage, debugTarget: RulesDebugTarget,
                               isExportRequest: Boolean, clientInfo: ClientInfo,
                               restMetadata: RestMetadata,
                               protocol: Protocol = Protocol.Unspecified) extends NamespaceEnvelope {
  /**
   * The prefix is "rest" for every envelope, whatever its protocol.
   */
  override def namePrefix = "rest"
}
