package com.firebase.core.namespace.cluster

import com.firebase.core.persistence.ClusterPersistenceLayer
import com.firebase.core.util.HostInfo
import com.firebase.core.util.Hostname
import com.firebase.util.collections.ConsistentHashMap
import com.firebase.util.logging.Logging

import scala.concurrent.Future

object NamespaceOwnership extends Logging {
  type MetadataZoneLoader = String => Option[String]

  /**
   * Each server is placed on the hash ring this many times, which spreads its share across the
   * ring.
   */
  private[this] val NUM_REPLICAS_FOR_HASH = 15
  private[this] def hashFn(hostname: Hostname): Int = hostname.hash
  /**
   * Makes the i-th ring copy of a host by appending the index to its name, e.g. host "a" with i =
   * 12 becomes "a12".
   */
  private[this] def copyFn(hostname: Hostname, i: Int): Hostname = new Hostname(hostname.name + i)

  /**
   * Every server in rotation gets NUM_REPLICAS_FOR_HASH entries, named with suffixes 0 to 14,
   * ordered by Hostname.ordering.
   */
  def newHashRing(serversInRotation: Set[Hostname]): ConsistentHashMap[Hostname] =
    new ConsistentHashMap[Hostname](copyFn, hashFn, NUM_REPLICAS_FOR_HASH, serversInRotation)(Hostname.ordering)

  /**
   * Nothing here catches exceptions, so a failed persistence read or topology build propagates to
   * the caller.
   */
  def loadFromPersistenceLayerOrThrow(clusterPersistenceLayer: ClusterPersistenceLayer,
                                      hashBits: Int,
                                      hostInfo: HostInfo): NamespaceOwnership = {
    val overrideMap = ClusterConfig.buildOverrideMap(clusterPersistenceLayer)
    val bindings = clusterPersistenceLayer.readVNodeAssignments()
    // hashBits sets the MD5BasedMapping that both assigns namespaces to vnodes and is reused by
    // later ownership reloads.
    val mapping = new MD5BasedMapping(hashBits)
    val virtualTopology = VirtualTopology.initializeOrThrow(mapping, bindings)
    val clusterOwnership = new VNodeBasedOwnership(virtualTopology, overrideMap, hostInfo)
    // This loader reports every namespace as living in this host's zone, so ownership built here
    // never yields NonZone.
    val zoneLoader = (_: String) => Some(hostInfo.zone)
    new GoogleCloudNamespaceOwnership(clusterOwnership, hostInfo, zoneLoader)
  }

  /**
    * Creates a NamespaceOwnership object given its component data structures. This assumes that the clusterConfig
    * is valid and trusts it.
    */
  def fromConfig(clusterConfig: ClusterConfig, hostInfo: HostInfo): NamespaceOwnership = {
    // Unlike the persistence loader, this reads nothing and applies no checks; the config's
    // topology and overrides are used as given.
    val clusterOwnership = new VNodeBasedOwnership(clusterConfig.virtualTopology, clusterConfig.overrides, hostInfo)
    val zoneLoader = (_: String) => Some(hostInfo.zone)
    new GoogleCloudNamespaceOwnership(clusterOwnership, hostInfo, zoneLoader)
  }
}

/**
  * A common trait for something that can calculate ownership for namespaces.
  */
trait NamespaceOwnership {
  /**
    * Returns the host that owns the given namespace.
    */
  def getOwner(ns: String): OwnershipState

  /**
    * Forces eviction from any caches
    */
  def invalidate(ns: String): Unit = {}

  /**
    * Returns a string to be displayed in the UI that represents the raw structure of the ownership
    */
  def displayString: String

  /**
    * Create a hash of the current cluster state (including the override map) which can be compared to other hosts to
    * ensure we are all in agreement about the cluster.
    */
  def clusterHash: String

  /**
    * Creates a hash of only the virtual node to host assignment mapping.
    */
  def vnodeMappingHash: String

  /**
    * Creates a hash of just the overrides
    */
  def overridesMappingHash: String

  /**
    * Reloads the override list if and only if the cluster hash after the load is equal to the expected hash and it
    * is safe to load the new ownership data. This might not be the case if cluster state has changed in the DB but
    * this host has not yet heard about it (and therefore can't load the new data yet). Or it might be the case that
    * this host is still seeing stale data and the reload should be tried again once it has gotten the latest cluster
    * state.
    */
  def reloadAllOverrides(expectedHash: String,
                         clusterPersistenceLayer: ClusterPersistenceLayer): Option[NamespaceOwnership]

  /**
    * Reloads all ownership data if and only if the cluster hash after the load is equal to the expected hash and it
    * is safe to load the new ownership data. This might not be the case if cluster state has changed in the DB but
    * this host has not yet heard about it (and therefore can't load the new data yet). Or it might be the case that
    * this host is still seeing stale data and the reload should be tried again once it has gotten the latest cluster
    * state.
    */
  def reloadAllOwnership(expectedHash: String,
                         clusterPersistenceLayer: ClusterPersistenceLayer): Option[NamespaceOwnership]

  /**
    * Reloads a single override from persistence
    */
  def reloadOverride(ns: String,
                     clusterPersistenceLayer: ClusterPersistenceLayer): NamespaceOwnership

  /**
    * Begins the move of the virtual node to the new host. This node must be owned by this host. At the base level
    * we only care about the ownership state of the data which ends up being represented by the NonLocal
    * ownership state which is returned from getOwner
    */
  def moveVNode(vnode: VNode,
                newOwner: Hostname,
                barrier: Future[Unit]): NamespaceOwnership = ???

  /**
    * Finishes the move of the virtual node to the new host. At this point the data has copied but the cluster has not yet
    * agreed on ownership. This node transitions from ownership by this host to ownership by the other host.
    */
  def finishVNodeMove(vnode: VNode, newOwner: Hostname): NamespaceOwnership = ???

  /**
    * Reloads the ownership state of a single virtual node
    */
  def reloadVNodeOwner(vnode: VNode,
                       clusterPersistenceLayer: ClusterPersistenceLayer): NamespaceOwnership = ???

  /**
    * Returns the ownership state of a given vnode or None if the vnode doesn't exist
    */
  def ownershipOfVNode(vnode: VNode): Option[VNodeOwnershipState] = ???

  /**
    * Returns the vnode where the given namespace is placed
    */
  def getVNode(namespace: String): Option[VNode]

  /**
    * Returns an owner based solely on the consistent hashing of the namespace, ignoring overrides
    */
  def getHashBasedOwner(ns: String): Hostname

}
