/*
 * Supplies persistence backends: data layers are looked up and built by backend name, alongside
 * the single metadata and cluster layers.
 */
package com.firebase.core.persistence

import com.firebase.core.persistence.data.DataPersistenceLayerFactory

trait PersistenceConfig {
  def dataPersistenceExists(persistenceBackend: String): Boolean

  def dataPersistenceFactory(persistenceBackend: String): DataPersistenceLayerFactory

  def metadataPersistence: MetadataPersistenceLayer

  def clusterPersistence: ClusterPersistenceLayer

}
