/*
 * Declares the message sent when a realtime client connects; every client-management message
 * shares one stats name.
 */
package com.firebase.core.namespace

import akka.actor.ActorRef
import com.firebase.core.namespace.client.OutboundConnection.OutboundRealtimeConnection

trait ClientManagementMessage extends PersistentClientMessage {
  override def statName = MessageNames.ClientManagement
}

/**
 * testClientRef defaults to None, so ordinary callers can omit it.
 */
case class NewClient(outbound: OutboundRealtimeConnection,
                     isForgeReferrer: Boolean,
                     testClientRef: Option[ActorRef] = None) extends ClientManagementMessage {

  override val name = "new client"
}
