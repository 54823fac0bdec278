package com.firebase.core.persistence

import com.firebase.core.persistence.data.DataPersistenceLayerFactory

trait PersistenceBackend {

  /**
   * By default these throw NotImplementedError, so only backends that override them supply that
   * persistence.
   */
  def getDataPersistence: DataPersistenceLayerFactory =
    throw notImplemented("data")

  def getClusterPersistence: ClusterPersistenceLayer =
    throw notImplemented("cluster")

  def getQuotaPersistence: QuotaPersistenceLayer =
    throw notImplemented("quota")

  private def notImplemented(name: String): Throwable =
    new NotImplementedError(
      s"$name persistence in ${getClass.getSimpleName} is not implemented!")
}
