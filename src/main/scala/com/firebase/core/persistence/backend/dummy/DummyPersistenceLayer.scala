/*
 * Assembles an in-memory persistence backend from dummy layers. Cluster and quota persistence are
 * built once per instance and returned on every call. The metadata, data and routing getters build
 * a new object each time.
 */
package com.firebase.core.persistence.backend.dummy

import com.firebase.core.metadata.{NamespaceId, NamespaceMetadataDefaults}
import com.firebase.core.namespace.cluster.VNodeBinding
import com.firebase.core.persistence.{ClusterPersistenceLayer, MetadataPersistenceLayer, PersistenceBackend, QuotaPersistenceLayer, RoutingReadWriter}
import com.firebase.core.persistence.data.{DataPersistenceLayer, DataPersistenceLayerFactory}
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.triggers.Publisher
import com.firebase.core.util.Hostname

class DummyPersistenceLayer(overrides: Map[String, Hostname], bindings: Set[VNodeBinding]) extends PersistenceBackend {

  /**
   * Seeded with the constructor's overrides and bindings, and the same instance serves every
   * getClusterPersistence call.
   */
  private val clusterPersistence = new DummyClusterPersistence(overrides, bindings)

  private val quotaPersistence = new DummyQuotaPersistence

  def getMetadataPersistence(metadataDefaults: NamespaceMetadataDefaults): MetadataPersistenceLayer =
    // Every metadata layer gets the one shared quotaPersistence, so it works on the same object
    // that getQuotaPersistence returns.
    new DummyMetadataPersistence(quotaPersistence, metadataDefaults)

  override def getDataPersistence: DataPersistenceLayerFactory = new DataPersistenceLayerFactory {
    // Each layer built here starts empty and takes its cache size from the caller.
    override def getDataPersistence(ns: NamespaceId,
                                    stats: NamespaceStats,
                                    publisher: Publisher,
                                    maxDocBytesLimit: Long,
                                    maxDataCacheSize: Option[Long]): DataPersistenceLayer = {
      // Only maxDataCacheSize is used. The namespace, stats, publisher and document size limit
      // have no effect on this layer.
      new DummyDataPersistenceLayer(maxDataCacheSize)
    }
  }

  override def getClusterPersistence: ClusterPersistenceLayer = clusterPersistence

  override def getQuotaPersistence: QuotaPersistenceLayer = quotaPersistence

  override def toString = "Dummy Persistence"

  def getRoutingPersistence: RoutingReadWriter =
    new DummyRoutingPersistence(None)

}
