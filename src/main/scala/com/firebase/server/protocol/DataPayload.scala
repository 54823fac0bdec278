/*
 * Messages on the data channel, in both directions. Response answers a numbered request with a
 * ResponsePayload, and the ServerPush subtypes are pushes that the server starts. Each push type
 * has a JsonSubTypes name and an action method that returns the same code, so the two must be kept
 * equal.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.{JsonTypeInfo, JsonSubTypes, JsonProperty}

/**
 * A helper class to consolidate all of the data messages (sent client<->server)
 *
 */
sealed trait DataPayload

// The type id goes in property a, which is the same key the action methods are written under.
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property="a")
@JsonSubTypes(value = Array(
  new JsonSubTypes.Type(name = "d", value = classOf[OverwritePush]),
  new JsonSubTypes.Type(name = "m", value = classOf[MergePush]),
  new JsonSubTypes.Type(name = "rm", value = classOf[RangeMergePush]),
  new JsonSubTypes.Type(name = "sd", value = classOf[SecurityDebug]),
  new JsonSubTypes.Type(name = "data", value = classOf[DataStringPush]),
  new JsonSubTypes.Type(name = "ac", value = classOf[AuthRevokedPush]),
  new JsonSubTypes.Type(name = "c", value = classOf[ListenRevokedPush])
))
/**
 * Every subclass must return its JsonSubTypes name here; for example, MergePush returns m.
 */
sealed trait ServerPush extends DataPayload {
  @JsonProperty("a") def action: String
}
/**
 * requestNum is written under r, the same key that IncomingDataMessage reads its request number
 * from.
 */
case class Response(@JsonProperty("r") requestNum: Long, @JsonProperty("b") result: ResponsePayload) extends DataPayload
case class OverwritePush(@JsonProperty("b") body: UpdateBody) extends ServerPush {
  @JsonProperty("a") override def action: String = "d"
}
case class MergePush(@JsonProperty("b") body: UpdateBody) extends ServerPush {
  @JsonProperty("a") override def action: String = "m"
}

case class RangeMergePush(@JsonProperty("b") body: UpdateBody) extends ServerPush {
  @JsonProperty("a") override val action: String = "rm"
}

case class SecurityDebug(@JsonProperty("b") body: Map[String, String]) extends ServerPush {
  @JsonProperty("a") override def action: String = "sd"
}

case class DataStringPush(@JsonProperty("b") body: String) extends ServerPush {
  @JsonProperty("a") override def action: String = "data"
}

case class AuthRevokedPush() extends ServerPush {
  @JsonProperty("a") override def action: String = "ac"
  /**
   * The body is always the fixed expired-token payload, which is why the case class takes no
   * arguments.
   */
  @JsonProperty("b") val body = new AuthRevokedPayload()
}

case class ListenRevokedPush(@JsonProperty("b") body: ListenRevokedPayload) extends ServerPush {
  @JsonProperty("a") override def action: String = "c"
}
