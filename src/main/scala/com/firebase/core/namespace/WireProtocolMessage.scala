/*
 * Marks the messages of the client wire protocol and configures Jackson to handle them
 * polymorphically. The JSON "type" property picks one of fourteen concrete classes by name, for
 * example "put", "listen" or "unAppCheck". A writeData property is excluded from JSON in both
 * directions.
 */
package com.firebase.core.namespace

import com.fasterxml.jackson.annotation.JsonSubTypes.Type
import com.fasterxml.jackson.annotation._

// Keeps a subtype's writeData member out of both serialized and parsed JSON.
@JsonIgnoreProperties(Array("writeData"))
@JsonSubTypes(Array(
  new Type(value = classOf[Put], name = "put"),
  new Type(value = classOf[Merge], name = "merge"),
  new Type(value = classOf[Transaction], name = "transaction"),
  new Type(value = classOf[Get], name = "get"),
  new Type(value = classOf[GetShallow], name = "getShallow"),
  new Type(value = classOf[Listen], name = "listen"),
  new Type(value = classOf[UnListen], name = "unListen"),
  new Type(value = classOf[OnDisconnectPut], name = "onDisconnectPut"),
  new Type(value = classOf[OnDisconnectMerge], name = "onDisconnectMerge"),
  new Type(value = classOf[OnDisconnectCancel], name = "onDisconnectCancel"),
  new Type(value = classOf[Auth], name = "auth"),
  new Type(value = classOf[AppCheck], name = "appCheck"),
  new Type(value = classOf[UnAuth], name = "unAuth"),
  new Type(value = classOf[UnAppCheck], name = "unAppCheck")))
/**
 * For example, {"type":"merge", ...} is read as Merge, and a Merge is written with "type":"merge".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
trait WireProtocolMessage extends PersistentClientMessage
