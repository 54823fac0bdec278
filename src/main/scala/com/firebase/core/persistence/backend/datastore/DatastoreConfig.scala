/*
 * A persistence backend configuration that carries no settings of its own.
 */
package com.firebase.core.persistence.backend.datastore

import com.firebase.core.persistence.PersistenceBackendConfig

case class DatastoreConfig() extends PersistenceBackendConfig
