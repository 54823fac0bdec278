/*
 * Holds the shared state of namespace annealing: the current routing config, kept in an atomic
 * reference so the last writer wins, and a concurrent map from namespace to bundle state. A
 * namespace moves from available to stopping to removed through activeBundle, stoppingBundle and
 * stoppedBundle. Each of these logs an error when the previous entry is not the one it expects,
 * but the write still takes effect. Readers using the view trait see only available bundles, so
 * stopping entries are hidden from get and all.
 */
package com.firebase.core.namespace.annealing

import java.util.concurrent.atomic.AtomicReference
import com.firebase.core.util.{HostInfo, Hostname}
import com.firebase.core.NamespaceBundle
import com.firebase.core.persistence.IRoutingConfig
import com.firebase.core.namespace.annealing.AnnealingActor.NewBundle
import com.firebase.util.logging.Logging
import com.firebase.util.collections.ConcurrentHashMap
import scala.concurrent.Promise
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
case class ReloadStatus(done: Boolean, report: Map[String, Any])
/**
 * Encapsulates the different states that we can be in in our annealing process. Must take care as
 * this state can get updated asynchronously, but should generally work via last-writer wins
 */

object ReloadStatus {
  /**
   * EMPTY is a finished status with an empty report; done and inProgress differ only in the done
   * flag.
   */
  val EMPTY = ReloadStatus.done(Map.empty)
  def done(report: Map[String, Any]) = ReloadStatus(true, report)
  def inProgress(report: Map[String, Any]) = ReloadStatus(false, report)
}

sealed trait RoutingConfigState {
  def getOwner(ns: String): Hostname
  def version: Int
  def reloadProm: Promise[ReloadStatus]
  def clusterHash: String
  def vnodeMappingHash: String
  def overridesMappingHash: String
}
/**
 * version is read once when the state is built, while the three hashes are read from config on
 * first access and then cached.
 */
case class AnnealingRoutingConfigState(config: IRoutingConfig, override val reloadProm: Promise[ReloadStatus], hostInfo: HostInfo) extends RoutingConfigState {
  override def getOwner(ns: String) = config.getOwner(ns)
  override val version = config.version
  override lazy val clusterHash: String = config.clusterHash
  override lazy val vnodeMappingHash: String = config.vnodeMappingHash
  override lazy val overridesMappingHash: String = config.overridesMappingHash
}

sealed trait NamespaceBundleState
case class NamespaceBundleAvailable(bundle: NamespaceBundle) extends NamespaceBundleState
case class NamespaceBundleStopping(pending: Option[NewBundle]) extends NamespaceBundleState

class ClusterAnnealingState(private val initialConfig: RoutingConfigState) extends ClusterAnnealingStateView with Logging {

  private val configRef = new AtomicReference[RoutingConfigState](initialConfig)
  private val bundleMap = new ConcurrentHashMap[String, NamespaceBundleState]()

  override def configState = configRef.get()

  /* ClusterAnnealingStateView Impl */
  override def get(ns: String) = {
    bundleMap.get(ns).flatMap(toBundle(_))
  }

  override def all() = {
    bundleMap.values.flatMap(toBundle(_))
  }

  /* Type-specific AnnealingState API */
  def getBundle(namespace: String) : Option[NamespaceBundleState] = {
    bundleMap.get(namespace)
  }

  def updateConfig(routingConfig: RoutingConfigState) {
    configRef.set(routingConfig)
  }

  def activeBundle(ns: String, bundle: NamespaceBundle) {
    // put returns the previous entry, and only an absent namespace is expected; reactivating an
    // available or stopping one logs an error, yet the new bundle still replaces it.
    bundleMap.put(ns, NamespaceBundleAvailable(bundle)) match {
      case None =>
        /* success */
      case x => 
        error(s"annealingState.activeBundle($ns) from unexpected state $x")
    }
  }

  def stoppingBundle(ns: String, pending: Option[NewBundle] = None) {
    (bundleMap.put(ns, NamespaceBundleStopping(pending)), pending) match {
      // The pair (old entry, pending) must be either available with no pending bundle or stopping
      // with one; for example, passing a pending bundle for an available namespace, or calling
      // this for an absent namespace, logs an error.
      case (Some(NamespaceBundleAvailable(_)), None) => 
        /* success case 1 - normal */
      case (Some(NamespaceBundleStopping(_)), Some(_)) => 
        /* success case 2 - previously pending  */
      case (x, _) => 
        error(s"annealingState.stoppingBundle($ns, $pending) from unexpected state $x")
    }
  }

  def stoppedBundle(ns: String) {
    // remove returns the removed entry, so an absent namespace yields None and takes the error
    // branch.
    bundleMap.remove(ns) match {
      case Some(NamespaceBundleAvailable(_)) => 
        /* success case 1 - normal */
      case Some(NamespaceBundleStopping(_)) => 
        /* success case 2 - previously pending  */
      case x =>
        error(s"annealingState.stoppedBundle($ns) from unexpected state $x")
    }
  }

  /**
   * Stopping entries map to None, so callers of get and all never receive a bundle that is being
   * shut down.
   */
  private def toBundle(state: NamespaceBundleState) = state match {
    case NamespaceBundleAvailable(b) => Some(b)
    case _ => None
  }
}

trait ClusterAnnealingStateView {
  def configState: RoutingConfigState
  def get(ns: String): Option[NamespaceBundle]
  def all(): Iterable[NamespaceBundle]
}
