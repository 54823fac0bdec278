/*
 * Creates a DataPersistenceLayer for one namespace, from five separate arguments or from a
 * DataPersistenceArgs bundle.
 */
package com.firebase.core.persistence.data

import com.firebase.core.metadata.NamespaceId
import com.firebase.core.persistence.backend.fbkv._
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.triggers.Publisher

trait DataPersistenceLayerFactory {
  def getDataPersistence(ns: NamespaceId,
                         stats: NamespaceStats,
                         publisher: Publisher,
                         maxDocBytesLimit: Long,
                         maxDataCacheSize: Option[Long]): DataPersistenceLayer

  /**
   * Forwards five fields and drops actorFactory, scheduler, clock, hostname, clusterVersion and
   * annealingSystem.
   */
  def getDataPersistence(args: DataPersistenceArgs): DataPersistenceLayer =
    getDataPersistence(args.ns, args.stats, args.publisher, args.maxDocBytesLimit, args.maxDataCacheSize)

  /**
   * By default every node passes.
   */
  def isValidFbkv(n: FbkvNode): Boolean = true
}
