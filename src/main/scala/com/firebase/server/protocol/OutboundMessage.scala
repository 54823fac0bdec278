package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.{JsonProperty, JsonSubTypes, JsonTypeInfo}
import com.firebase.core.namespace.client._
import com.firebase.util.collections.path.PathHelpers
import com.firebase.util.data.{MergeRenderable, PutRenderable, RangeRenderable}

/**
  * Message sent from server to client.
  *
  * On the wire, outbound messages have a field `t` which can contain a message of
  * type `c` or `d`.  For `c` messages, the field `d` contains a ConnectionMessage.
  * For `d` messages, the field `d` contains a DataMessage
  */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
              include = JsonTypeInfo.As.PROPERTY,
              property = "t")
// The names "c" and "d" are the wire values of `t`; changing them changes the protocol.
@JsonSubTypes(
  Array(
    new JsonSubTypes.Type(value = classOf[ConnectionMessage], name = "c"),
    new JsonSubTypes.Type(value = classOf[DataMessage], name = "d")
  ))
trait OutboundMessage

case class DataMessage(@JsonProperty("d") payload: DataPayload)
    extends OutboundMessage

object DataMessage {

  def apply(msg: OutboundDataMessage): DataMessage = {
    msg match {
      case NumberedCommandResult(reqNum, result: CommandResult) =>
        DataMessage(Response(reqNum, ResponsePayload(result.status, result.payload)))
      case DataUpdate(path, snapshot, maybeTag) =>
        DataMessage(
          snapshot match {
            // Order matters: a snapshot implementing several of these traits is sent as range
            // first, then overwrite, then merge.
            case node: RangeRenderable =>
              RangeMergePush(UpdateBody(path.toPathString, node, maybeTag))
            case node: PutRenderable =>
              OverwritePush(UpdateBody(path.toPathString, node, maybeTag))
            case node: MergeRenderable =>
              MergePush(UpdateBody(path.toPathString, node, maybeTag))
          }
        )
      case RulesDebug(debugPayload) =>
        DataMessage(SecurityDebug(debugPayload))
      case ListenRevoked(listenSpec) =>
        val pathString = listenSpec.path.toPathString
        val maybeQueryList = QueryHelper.toWireProtocol(listenSpec.viewSpec)
        DataMessage(ListenRevokedPush(ListenRevokedPayload(pathString, maybeQueryList)))
      case AuthRevoked =>
        DataMessage(AuthRevokedPush())
      case DataString(message) =>
        DataMessage(DataStringPush(message))
    }
  }
}
