package com.firebase.core.persistence.data

import com.firebase.core.persistence.backend.fbkv._

trait DataPersistenceLayerFactory {
  def getDataPersistence(args: DataPersistenceArgs): DataPersistenceLayer

  /**
   * Accepts every node by default; override to reject some.
   */
  def isValidFbkv(n: FbkvNode): Boolean = true
}
