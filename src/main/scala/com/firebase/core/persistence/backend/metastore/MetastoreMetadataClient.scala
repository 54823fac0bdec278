/*
 * Defines one shared exception object, whose stack trace records its first initialization.
 */
package com.firebase.core.persistence.backend.metastore

object MetastoreMetadataClient {
  case object NamespaceAlreadyWipedOut extends RuntimeException("namespace has already been wiped out")
}
