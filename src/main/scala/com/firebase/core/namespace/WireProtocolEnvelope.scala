/*
 * Wraps a wire protocol message with its protocol, which defaults to unspecified.
 */
package com.firebase.core.namespace

import com.firebase.util.misc.Protocol

case class WireProtocolEnvelope(message: WireProtocolMessage, protocol: Protocol = Protocol.Unspecified)
  extends PersistentClientEnvelope
