/*
 * Three persistence backend configurations with no fields, so any two instances of the same class
 * are equal.
 */
package com.firebase.core.persistence.backend.fbkv

import com.firebase.core.persistence.PersistenceBackendConfig

case class FbkvConfig() extends PersistenceBackendConfig

case class ReplicatedFbkvDummyConfig() extends PersistenceBackendConfig

case class ReplicatedFbkvMetastoreConfig() extends PersistenceBackendConfig
