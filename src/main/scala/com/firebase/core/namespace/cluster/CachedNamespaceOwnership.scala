/*
 * Wraps another NamespaceOwnership and remembers owner and vnode lookups per namespace in two
 * Guava caches that have no size or time limit. Every other query is passed straight to the
 * wrapped instance. Each method that yields an updated ownership view wraps the delegate's result
 * in a new CachedNamespaceOwnership with empty caches. So cached answers are dropped by replacing
 * the whole object rather than cleared in place, and callers must switch to the returned instance
 * to see any change.
 */
package com.firebase.core.namespace.cluster

import com.firebase.core.persistence.ClusterPersistenceLayer
import com.firebase.core.util.Hostname
import com.google.common.cache.{LoadingCache, CacheBuilder, CacheLoader, Cache}

import scala.concurrent.Future

class CachedNamespaceOwnership(cluster: NamespaceOwnership) extends NamespaceOwnership {
    /**
     * Holds owner answers keyed by namespace. Entries stay for the life of this instance, because
     * nothing here evicts or invalidates them.
     */
    private[this] val ownershipCache: Cache[String, OwnershipState] =
        CacheBuilder.newBuilder().concurrencyLevel(20).initialCapacity(1024).build[String, OwnershipState]()

    /**
     * Unlike ownershipCache, this cache loads on a miss through cluster.getVNode. A None result is
     * cached too, so an unmapped namespace is not asked about again.
     */
    private[this] val vnodeCache: LoadingCache[String, Option[VNode]] = {
        val loader = new CacheLoader[String, Option[VNode]] {
            override def load(key: String): Option[VNode] = {
                cluster.getVNode(key)
            }
        }
        CacheBuilder.newBuilder().concurrencyLevel(20).initialCapacity(1024).build[String, Option[VNode]](loader)
    }

    /**
     * getIfPresent gives null on a miss, which Option turns into None, and the delegate's answer
     * is then stored. Two threads that miss at once may both query the delegate, and the later put
     * replaces the earlier one.
     */
    override def getOwner(ns: String): OwnershipState = Option(ownershipCache.getIfPresent(ns)) match {
        case Some(owner) => owner
        case _ =>
            val owner = cluster.getOwner(ns)
            ownershipCache.put(ns, owner)
            owner
    }

    override def displayString: String = {
        // Prefixes the delegate's text, so "X" becomes "GCE: X".
        return "GCE: " + cluster.displayString
    }

    override def clusterHash: String = {
        return cluster.clusterHash
    }

    override def vnodeMappingHash: String = {
        return cluster.vnodeMappingHash
    }

    override def overridesMappingHash: String = {
        return cluster.overridesMappingHash
    }

    override def reloadOverride(ns: String, clusterPersistenceLayer: ClusterPersistenceLayer): CachedNamespaceOwnership = {
        return new CachedNamespaceOwnership(this.cluster.reloadOverride(ns, clusterPersistenceLayer))
    }

    /**
     * A None from the delegate passes through unchanged. Only a reloaded view gets a new caching
     * wrapper.
     */
    override def reloadAllOwnership(expectedHash: String, clusterPersistenceLayer: ClusterPersistenceLayer): Option[NamespaceOwnership] = {
        return this.cluster.reloadAllOwnership(expectedHash, clusterPersistenceLayer).map(
            (x: NamespaceOwnership) => new CachedNamespaceOwnership(x)
        )
    }

    override def reloadAllOverrides(expectedHash: String, clusterPersistenceLayer: ClusterPersistenceLayer): Option[NamespaceOwnership] = {
        return this.cluster.reloadAllOverrides(expectedHash, clusterPersistenceLayer).map(
            (x: NamespaceOwnership) => new CachedNamespaceOwnership(x)
        )
    }

    override def getHashBasedOwner(ns: String): Hostname = {
        return this.cluster.getHashBasedOwner(ns)
    }

    override def moveVNode(vnode: VNode, newOwner: Hostname, barrier: Future[Unit]): NamespaceOwnership = {
        return new CachedNamespaceOwnership(this.cluster.moveVNode(vnode, newOwner, barrier))
    }

    override def finishVNodeMove(vnode: VNode, newOwner: Hostname): NamespaceOwnership = {
        return new CachedNamespaceOwnership(this.cluster.finishVNodeMove(vnode, newOwner))
    }

    override def reloadVNodeOwner(vnode: VNode, clusterPersistenceLayer: ClusterPersistenceLayer): NamespaceOwnership = {
        return new CachedNamespaceOwnership(this.cluster.reloadVNodeOwner(vnode, clusterPersistenceLayer))
    }

    /**
     * Not cached: each call reaches the delegate, as do getHashBasedOwner and the hash methods.
     */
    override def ownershipOfVNode(vnode: VNode): Option[VNodeOwnershipState] = {
        return this.cluster.ownershipOfVNode(vnode)
    }

    override def getVNode(namespace: String): Option[VNode] = {
        // Only the first call for each namespace reaches cluster.getVNode.
        return this.vnodeCache.get(namespace)
    }
}
