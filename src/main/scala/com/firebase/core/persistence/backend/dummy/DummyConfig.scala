package com.firebase.core.persistence.backend.dummy

import com.firebase.core.namespace.cluster.VNodeBinding
import com.firebase.core.persistence.{PersistenceBackend, PersistenceBackendConfig, PersistenceClientFactory}
import com.firebase.core.util.Hostname

import scala.util.Try

case class DummyConfig(overrides: Map[String, Hostname] = Map.empty,
                       bindings: Set[VNodeBinding] = Set.empty) extends PersistenceBackendConfig {
  val useDebugPersistence: Boolean = false

  override def toString = "Dummy Persistence"

  /**
   * Ignores `clients` and always succeeds, returning a new in-memory backend whose cluster
   * persistence starts with these overrides and bindings.
   */
  def loadBackend(clients: PersistenceClientFactory): Try[PersistenceBackend] =
    Try(new DummyPersistenceLayer(overrides, bindings))
}
