/*
 * Configuration marker for the metastore backend; it carries no fields.
 */
package com.firebase.core.persistence.backend.metastore

import com.firebase.core.persistence.PersistenceBackendConfig

case class MetastoreConfig() extends PersistenceBackendConfig
