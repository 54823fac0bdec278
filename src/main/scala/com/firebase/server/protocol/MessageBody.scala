/*
 * The two frame bodies that IncomingMessage can hold, each of which uses a sibling property to
 * pick the class of its nested body. A connection message reads t next to d to choose
 * ClientSwitchAck, ClientEndTransmission or ClientPing. A data message reads a next to b to choose
 * one of the IncomingBody classes, and carries its request number under r. Both are mutable
 * holders filled in by Jackson.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.{JsonSubTypes, JsonTypeInfo, JsonProperty}

abstract class MessageBody

class IncomingConnectionMessage extends MessageBody {
  @JsonProperty("t") var t: String = _
  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property="t")
  @JsonSubTypes(value = Array(
    new JsonSubTypes.Type(name = "a", value = classOf[ClientSwitchAck]),
    new JsonSubTypes.Type(name = "n", value = classOf[ClientEndTransmission]),
    new JsonSubTypes.Type(name = "p", value = classOf[ClientPing])
  ))
  @JsonProperty("d") var connectionBody: ConnectionBody = _
}

class IncomingDataMessage extends MessageBody {
  /**
   * Defaults to 0 when r is absent.
   */
  @JsonProperty("r") var requestNum: Long = _
  // Each name is the action code a client sends in a. For example, a frame with r set to 1, a set
  // to p and b containing p and d decodes to a PutBody. A new body class needs an entry here.
  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property="a")
  @JsonSubTypes(value = Array(
    new JsonSubTypes.Type(name = "p", value = classOf[PutBody]),
    new JsonSubTypes.Type(name = "m", value = classOf[MergeBody]),
    new JsonSubTypes.Type(name = "l", value = classOf[ListenBody]),
    new JsonSubTypes.Type(name = "q", value = classOf[TaggedListenBody]),
    new JsonSubTypes.Type(name = "o", value = classOf[OnDisconnectPutBody]),
    new JsonSubTypes.Type(name = "om", value = classOf[OnDisconnectMergeBody]),
    new JsonSubTypes.Type(name = "oc", value = classOf[OnDisconnectCancelBody]),
    new JsonSubTypes.Type(name = "g", value = classOf[GetBody]),
    new JsonSubTypes.Type(name = "u", value = classOf[UnListenBody]),
    new JsonSubTypes.Type(name = "n", value = classOf[TaggedUnListenBody]),
    new JsonSubTypes.Type(name = "auth", value = classOf[AuthBody]),
    new JsonSubTypes.Type(name = "appcheck", value = classOf[AppcheckBody]),
    new JsonSubTypes.Type(name = "unappcheck", value = classOf[UnAppcheckBody]),
    new JsonSubTypes.Type(name = "gauth", value = classOf[GAuthBody]),
    new JsonSubTypes.Type(name = "unauth", value = classOf[UnAuthBody]),
    new JsonSubTypes.Type(name = "s", value = classOf[StatsBody]),
    new JsonSubTypes.Type(name = "echo", value = classOf[EchoBody])
  ))
  @JsonProperty("b") var incomingBody: IncomingBody = _
}
