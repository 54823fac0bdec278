package com.firebase.core.persistence.backend.dummy

import com.firebase.core.metadata.NamespaceMetadataDefaults
import com.firebase.core.persistence.{MetadataPersistenceLayer, PersistenceBackend, RoutingReadWriter}
import com.firebase.core.persistence.data.{DataPersistenceArgs, DataPersistenceLayer, DataPersistenceLayerFactory}

object DummyPersistenceLayer extends PersistenceBackend {

  /**
   * Each call makes a new instance from the given defaults.
   */
  def getMetadataPersistence(metadataDefaults: NamespaceMetadataDefaults): MetadataPersistenceLayer =
    new DummyMetadataPersistence(metadataDefaults)

  override def getDataPersistence: DataPersistenceLayerFactory = new DataPersistenceLayerFactory {
    // Each layer built here takes its cache size and publisher from `args`.
    override def getDataPersistence(args: DataPersistenceArgs): DataPersistenceLayer = {
      new DummyDataPersistenceLayer(args.maxDataCacheSize, Some(args.publisher))
    }
  }

  override def toString = "Dummy Persistence"

  /**
   * Each call makes a new instance with no initial value.
   */
  def getRoutingPersistence: RoutingReadWriter =
    new DummyRoutingPersistence(None)

}
