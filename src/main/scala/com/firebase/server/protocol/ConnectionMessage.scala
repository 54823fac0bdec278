package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A helper class to consolidate all of the connection messages sent from
 * server->client
 *
 */
object ConnectionMessage {

  /**
   * These letters must match the "t" names in ConnectionPayload's subtype table.
   */
  final val SERVER_HELLO: String = "h"
  final val RESET: String = "r"
  final val SHUTDOWN: String = "s"
  final val ERROR: String = "e"
  final val SWITCH_ACK: String = "a"
  final val PONG: String = "o"

  /**
   * Shared instances for messages with no content; their "d" payloads are null by default.
   */
  final val SwitchAck: ConnectionMessage = ConnectionMessage(SwitchAckPayload())
  final val EndTransmission: ConnectionMessage = ConnectionMessage(EndTransmissionPayload())
  final val Pong: ConnectionMessage = ConnectionMessage(PongPayload())

}

//
// Wire protocol for server->client messages
//

case class ConnectionMessage(@JsonProperty("d") payload: ConnectionPayload) extends OutboundMessage
