/*
 * Base type for persistent client envelopes; each one reports "realtime" as its name prefix.
 */
package com.firebase.core.namespace

import com.fasterxml.jackson.annotation.{JsonSubTypes, JsonTypeInfo}

// Jackson writes and reads a "type" property naming the concrete envelope class, so both subtypes
// round-trip.
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(Array(
  new JsonSubTypes.Type (value = classOf[WireProtocolEnvelope], name = "wireProtocolEnvelope"),
  new JsonSubTypes.Type (value = classOf[ClientManagementEnvelope], name = "clientManagementEnvelope")
))
trait PersistentClientEnvelope extends NamespaceEnvelope {
  override def namePrefix = "realtime"
}
