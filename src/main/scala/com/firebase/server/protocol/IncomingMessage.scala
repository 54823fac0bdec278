/*
 * Top-level incoming frame. The property t, a sibling of d, selects whether d is decoded as a data
 * message (d) or a connection message (c).
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.{JsonSubTypes, JsonTypeInfo, JsonProperty}

class IncomingMessage {
  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property="t")
  @JsonSubTypes(value = Array(
    new JsonSubTypes.Type(name = "d", value = classOf[IncomingDataMessage]),
    new JsonSubTypes.Type(name = "c", value = classOf[IncomingConnectionMessage])
  ))
  @JsonProperty("d") var d: MessageBody = _
}
