/*
 * Server-to-client connection payloads. Jackson writes each one with a one-letter kind in property
 * t and its body under d. Hello carries ServerHelloParams, while error, reset and shutdown each
 * carry a string. Switch-ack, end-of-transmission and pong default their body to null.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.{JsonProperty, JsonSubTypes, JsonTypeInfo}

// These names are the wire tags that clients see. The h, r, s, e, a and o entries match the
// ConnectionMessage constants, so change both together; the n entry has no constant there.
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property  = "t")
@JsonSubTypes(value = Array(
  new JsonSubTypes.Type(name = "h", value = classOf[ServerHelloPayload]),
  new JsonSubTypes.Type(name = "e", value = classOf[FatalErrorPayload]),
  new JsonSubTypes.Type(name = "r", value = classOf[ResetPayload]),
  new JsonSubTypes.Type(name = "s", value = classOf[ShutdownPayload]),
  new JsonSubTypes.Type(name = "a", value = classOf[SwitchAckPayload]),
  new JsonSubTypes.Type(name = "n", value = classOf[EndTransmissionPayload]),
  new JsonSubTypes.Type(name = "o", value = classOf[PongPayload])
))
sealed trait ConnectionPayload

case class ServerHelloPayload(@JsonProperty("d") payload: ServerHelloParams) extends ConnectionPayload
case class FatalErrorPayload(@JsonProperty("d") message: String) extends ConnectionPayload
case class ResetPayload(@JsonProperty("d") hostname: String) extends ConnectionPayload
case class ShutdownPayload(@JsonProperty("d") message: String) extends ConnectionPayload
case class SwitchAckPayload(@JsonProperty("d") payload: AnyRef = null) extends ConnectionPayload
case class EndTransmissionPayload(@JsonProperty("d") payload: AnyRef = null) extends ConnectionPayload
case class PongPayload(@JsonProperty("d") payload: AnyRef = null) extends ConnectionPayload
