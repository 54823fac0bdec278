package com.firebase.core.namespace.client

import com.firebase.core.namespace.profiler.OutboundLogMessage
import com.firebase.core.util.{ClientInfo, QualifiedHostname}

/**
  * The transport-agnostic outbound connection interface.
  */
object OutboundConnection {

  type OutboundRealtimeConnection = OutboundConnection[OutboundDataMessage]
  type OutboundProfilerConnection = OutboundConnection[OutboundLogMessage]

}

/**
 * Generic over the message type so realtime data and profiler log streams share one contract; the
 * aliases above fix those two uses.
 */
trait OutboundConnection[MessageType] {

  /** Returns the `ClientInfo` for the end-client that this `OutboundConnection` represents. */
  def clientInfo: ClientInfo

  /** Enqueues a message to be sent to the end-client. */
  def send(msg: MessageType): Unit

  /** Instructs the transport to reset the underlying connection. */
  def reset(owner: QualifiedHostname): Unit

  /** Instructs the underlying transport to shut-down the connection. */
  def shutdownClient(reason: String): Unit

}
