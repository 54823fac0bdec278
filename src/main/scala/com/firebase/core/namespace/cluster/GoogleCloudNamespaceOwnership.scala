package com.firebase.core.namespace.cluster

import com.firebase.core.persistence.ClusterPersistenceLayer
import com.firebase.core.util.{HostInfo, Hostname, QualifiedHostname}
import com.google.common.cache.{CacheBuilder, CacheLoader}

import scala.concurrent.Future

/**
  * Used in GCE to handle ownership within a cluster. This wraps an ownership that understands VNodes and handles
  * more coarse grained operations (between zones) as well.
  */
class GoogleCloudNamespaceOwnership(cluster: ZoneNamespaceOwnership, thisHost: HostInfo, loader: NamespaceOwnership.MetadataZoneLoader) extends NamespaceOwnership {

  /**
   * The zone name itself is qualified as if it were a hostname, e.g. zone "z1" becomes the
   * qualified form of host "z1".
   */
  private[this] def qualifyZone(zone: String): QualifiedHostname = thisHost.domainInfo.qualify(new Hostname(zone))

  /**
   * There is no loader, size bound or expiry. Entries are added only by getOwner and stay until
   * invalidate is called.
   */
  private[this] val ownershipCache = CacheBuilder.newBuilder()
    .concurrencyLevel(20)
    .initialCapacity(1024)
    .build[String, OwnershipState]()

  /**
   * Option values are cached, so a None result for an overridden namespace is kept too and not
   * recomputed.
   */
  private[this] val vnodeCache = CacheBuilder.newBuilder()
    .concurrencyLevel(20)
    .initialCapacity(1024)
    .build[String, Option[VNode]](new CacheLoader[String, Option[VNode]] {
      override def load(key: String): Option[VNode] = {
        cluster.getVNode(key)
      }
    })

  /**
    * Returns the host that owns the given namespace.
    */
  override def getOwner(ns: String): OwnershipState = {
    // getIfPresent returns null on a miss, which Option turns into None.
    Option(ownershipCache.getIfPresent(ns)) match {
      case Some(owner) => owner
      case None =>
        // Lookup and put are separate steps, so concurrent misses for one namespace may each
        // compute the owner; the last put is kept.
        val zoneOwnership = cluster.getOwner(ns)

        // The loader tells which zone owns the namespace
        val owner = loader(ns) match {
          // A loader answer of this host's zone, or no answer, both give the zone-level result
          // unchanged.
          case Some(otherZone) if otherZone == thisHost.zone => zoneOwnership
          case Some(otherZone) =>
            // A different zone wraps the local answer instead of replacing it, so the zone-level
            // owner stays available.
            new NonZone(qualifyZone(otherZone), zoneOwnership)
          case None => zoneOwnership
        }

        ownershipCache.put(ns, owner)
        owner
    }
  }

  /**
    * Forces eviction from any caches
    */
  override def invalidate(ns: String): Unit = {
    // Both caches must be cleared together, or getOwner and getVNode could disagree for this
    // namespace.
    ownershipCache.invalidate(ns)
    vnodeCache.invalidate(ns)
  }

  /**
    * Returns a string to be displayed in the UI that represents the raw structure of the ownership
    */
  override def displayString: String = "GCE: " + cluster.displayString

  /**
    * Create a hash of the current cluster state (including the override map) which can be compared to other hosts to
    * ensure we are all in agreement about the cluster.
    */
  override def clusterHash: String = cluster.clusterHash

  /**
    * Creates a hash of only the virtual node to host assignment mapping.
    */
  override def vnodeMappingHash: String = cluster.vnodeMappingHash

  /**
    * Creates a hash of just the overrides
    */
  override def overridesMappingHash: String = cluster.overridesMappingHash

  /**
    * Reloads a single override from persistence
    */
  override def reloadOverride(ns: String,
                              clusterPersistenceLayer: ClusterPersistenceLayer): GoogleCloudNamespaceOwnership = {
    // The result is a new wrapper with empty caches, so answers cached from the old cluster state
    // are not carried over.
    val newCluster = cluster.reloadOverride(ns, clusterPersistenceLayer)
    new GoogleCloudNamespaceOwnership(newCluster, thisHost, loader)
  }

  /**
    * Reloads all ownership data if and only if the cluster hash after the load is equal to the expected hash and it
    * is safe to load the new ownership data. This might not be the case if cluster state has changed in the DB but
    * this host has not yet heard about it (and therefore can't load the new data yet). Or it might be the case that
    * this host is still seeing stale data and the reload should be tried again once it has gotten the latest cluster
    * state.
    */
  override def reloadAllOwnership(expectedHash: String,
                                  clusterPersistenceLayer: ClusterPersistenceLayer): Option[NamespaceOwnership] = {
    // A None from the cluster reload passes through as None; only a success gets a new wrapper
    // with fresh caches.
    cluster.reloadAllOwnership(expectedHash, clusterPersistenceLayer).map(new GoogleCloudNamespaceOwnership(_, thisHost, loader))
  }

  /**
    * Reloads the override list if and only if the cluster hash after the load is equal to the expected hash and it
    * is safe to load the new ownership data. This might not be the case if cluster state has changed in the DB but
    * this host has not yet heard about it (and therefore can't load the new data yet). Or it might be the case that
    * this host is still seeing stale data and the reload should be tried again once it has gotten the latest cluster
    * state.
    */
  override def reloadAllOverrides(expectedHash: String,
                                  clusterPersistenceLayer: ClusterPersistenceLayer): Option[NamespaceOwnership] = {
    cluster.reloadAllOverrides(expectedHash, clusterPersistenceLayer).map(new GoogleCloudNamespaceOwnership(_, thisHost, loader))
  }

  override def getHashBasedOwner(ns: String): Hostname = cluster.getHashBasedOwner(ns)

  /**
    * Begins the move of the virtual node to the new host. This node must be owned by this host. At the base level
    * we only care about the ownership state of the data which ends up being represented by the NonLocal
    * ownership state which is returned from getOwner
    */
  override def moveVNode(vnode: VNode, newOwner: Hostname, barrier: Future[Unit]): NamespaceOwnership = {
    // Any IllegalStateException from the cluster propagates, and this wrapper and its caches stay
    // unchanged.
    val newCluster = cluster.moveVNode(vnode, newOwner, barrier)
    new GoogleCloudNamespaceOwnership(newCluster, thisHost, loader)
  }

  /**
    * Finishes the move of the virtual node to the new host. At this point the data has copied but the cluster has not yet
    * agreed on ownership. This node transitions from ownership by this host to ownership by the other host.
    */
  override def finishVNodeMove(vnode: VNode, newOwner: Hostname): NamespaceOwnership = {
    val newCluster = cluster.finishVNodeMove(vnode, newOwner)
    new GoogleCloudNamespaceOwnership(newCluster, thisHost, loader)
  }

  /**
    * Reloads the ownership state of a single virtual node
    */
  override def reloadVNodeOwner(vnode: VNode,
                                clusterPersistenceLayer: ClusterPersistenceLayer): NamespaceOwnership = {
    val newCluster = cluster.reloadVNodeOwner(vnode, clusterPersistenceLayer)
    new GoogleCloudNamespaceOwnership(newCluster, thisHost, loader)
  }

  /**
    * Returns the ownership state of a given vnode or None if the vnode doesn't exist
    */
  override def ownershipOfVNode(vnode: VNode): Option[VNodeOwnershipState] = {
    cluster.ownershipOfVNode(vnode)
  }

  /**
    * Returns the vnode where the given namespace is placed
    */
  override def getVNode(namespace: String): Option[VNode] = {
    // Served through vnodeCache, so the answer stays fixed for this wrapper until invalidate or a
    // reload replaces it.
    vnodeCache.get(namespace)
  }
}
