package com.firebase.core.persistence.backend.dummy

import com.firebase.core.persistence.{PersistenceBackend, PersistenceBackendConfig, PersistenceClientFactory}

import scala.util.Try

case class DummyConfig() extends PersistenceBackendConfig {
  val useDebugPersistence: Boolean = false

  override def toString = "Dummy Persistence"

  /**
   * Ignores `clients` and always succeeds, returning the one shared singleton.
   */
  def loadBackend(clients: PersistenceClientFactory): Try[PersistenceBackend] =
    Try(DummyPersistenceLayer)
}
