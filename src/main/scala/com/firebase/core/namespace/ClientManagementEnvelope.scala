/*
 * Wraps a client management message with its protocol, which defaults to unspecified.
 */
package com.firebase.core.namespace

import com.firebase.util.misc.Protocol

case class ClientManagementEnvelope(message: ClientManagementMessage, protocol: Protocol = Protocol.Unspecified)
  extends PersistentClientEnvelope
