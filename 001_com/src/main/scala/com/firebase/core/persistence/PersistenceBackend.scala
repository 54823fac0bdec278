package com.firebase.core.persistence

import com.firebase.core.persistence.data.DataPersistenceLayerFactory

trait PersistenceBackend {

  /**
   * By default this throws NotImplementedError, so only backends that override it supply data
   * persistence.
   */
  def getDataPersistence: DataPersistenceLayerFactory =
    throw notImplemented("data")

  private def notImplemented(name: String): Throwable =
    new NotImplementedError(
      s"$name persistence in ${getClass.getSimpleName} is not implemented!")
}
