/*
 * Declares the base type for backend configs that Jackson reads polymorphically. The JSON property
 * "type" picks the concrete class, for example "dummy" gives DummyConfig and "fbkv-r" gives
 * ReplicatedFbkvMetastoreConfig. Unknown JSON properties are ignored.
 */
package com.firebase.core.persistence

import com.fasterxml.jackson.annotation.{JsonIgnoreProperties, JsonSubTypes, JsonTypeInfo}
import com.firebase.core.persistence.backend.datastore.DatastoreConfig
import com.firebase.core.persistence.backend.dummy.DummyConfig

// A "type" value not listed below fails deserialization.
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(Array(
    new JsonSubTypes.Type(value = classOf[DummyConfig], name = "dummy"),
    new JsonSubTypes.Type(value = classOf[com.firebase.core.persistence.backend.metastore.MetastoreConfig], name = "metastore"),
    new JsonSubTypes.Type(value = classOf[DatastoreConfig], name = "datastore"),
    new JsonSubTypes.Type(value = classOf[com.firebase.core.persistence.backend.fbkv.FbkvConfig], name = "fbkv"),
    new JsonSubTypes.Type(value = classOf[com.firebase.core.persistence.backend.fbkv.ReplicatedFbkvDummyConfig], name = "fbkv-r-dummy"),
    new JsonSubTypes.Type(value = classOf[com.firebase.core.persistence.backend.fbkv.ReplicatedFbkvMetastoreConfig], name = "fbkv-r")
  ))
trait PersistenceBackendConfig {
  /**
   * Any config that doesn't override toString prints this fixed text instead of its fields.
   */
  override def toString: String = "Implement this without logging the password"
}
