package com.firebase.core.namespace.cluster

import com.firebase.core.persistence.{ClusterPersistenceLayer, OwnershipOverride}
import com.firebase.core.util.{HostInfo, Hostname}
import com.firebase.util.logging.Logging

import scala.collection.immutable.SortedMap
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

/**
 * Immutable: every update returns a copy. An override for a namespace takes precedence over the
 * vnode lookup.
 */
private[namespace] case class VNodeBasedOwnership( vnodeOwnership: VirtualTopology,
                                                   overrides: SortedMap[String, Hostname],
                                                   hostInfo: HostInfo) extends ZoneNamespaceOwnership with Logging {

  /**
   * Only the override map is replaced; the vnode topology is kept as it is.
   */
  override def reloadAllOverrides(expectedHash: String,
                                  clusterPersistenceLayer: ClusterPersistenceLayer): Option[VNodeBasedOwnership] = {
    // Create and validate new data
    val newOverrides = clusterPersistenceLayer.readOverrides()
    val newOverrideMap = OwnershipOverride.toMap(newOverrides)
    val currentOverrides = OwnershipOverride.fromMap(overrides)

    def isSafe: Boolean = {
      // We are safe as long as we aren't "losing" an ownership override
      // i.e. if we are the owner of an override currently loaded, the new overrides should also contain that data
      currentOverrides.filter(_.owner == hostInfo.thisHost).subsetOf(newOverrides) &&
      // We are also safe if all of the new override data are namespaces that we don't currently own. I.e., it is not
      // safe to take ownership of something that we didn't have before.
      newOverrides.diff(currentOverrides).view.map(_.namespace).forall(!getOwner(_).isLocal)
    }

    // True if this host's hash of the overrides matches the expected hash
    def matches: Boolean = ClusterConfig.hashOverrides(newOverrideMap) == expectedHash

    // The new map is adopted only when its hash matches expectedHash and no ownership moves onto
    // or off this host unexpectedly.
    if (matches && isSafe) {
      Some(copy(overrides = newOverrideMap))
    } else {
      // Matching failed; it is left up to the caller to decide whether that was OK
      None
    }
  }

  /**
   * Checks run in order: lost own overrides, new overrides on locally owned namespaces, unreadable
   * topology, lost vnodes, then the full cluster hash. The first failure logs its reason and
   * returns None.
   */
  override def reloadAllOwnership(expectedHash: String,
                                  clusterPersistenceLayer: ClusterPersistenceLayer): Option[ZoneNamespaceOwnership] = {
    // reload the overrides and make sure they're good
    val newOverrides = clusterPersistenceLayer.readOverrides()
    val newOverrideMap = OwnershipOverride.toMap(newOverrides)
    val currentOverrides = OwnershipOverride.fromMap(overrides)

    val missingOverrides = currentOverrides.filter(_.owner == hostInfo.thisHost) -- newOverrides
    if (missingOverrides.nonEmpty) {
      error(s"Reloading ownership would result in lost overrides: ${missingOverrides.toList}")
      return None
    }

    // Any new override entry for a namespace this host currently owns is rejected, whichever host
    // it names.
    val invalidOverrides = newOverrides.diff(currentOverrides).view.filter(o => getOwner(o.namespace).isLocal).toList
    if (invalidOverrides.nonEmpty) {
      error(s"Reloading ownership would result in lost ownership from the following overrides: $invalidOverrides")
      return None
    }

    // reload the vnodes and make sure they're good
    val newBindings = clusterPersistenceLayer.readVNodeAssignments()
    // A topology that fails to build is logged and turned into None instead of propagating.
    val newTopology = Try {
      VirtualTopology.initializeOrThrow(vnodeOwnership.mapping, newBindings)
    } match {
      case Failure(t) =>
        error("Error reading vnode assignments", t)
        return None

      case Success(topology) => topology
    }

    // Each vnode this host owns now must still name this host as nss in the new topology.
    for ((vnode, ownershipState) <- vnodeOwnership.assignments) {
      if (ownershipState.nss == hostInfo.thisHost) {
        if (newTopology.assignments(vnode).nss != hostInfo.thisHost) {
          error(s"Reloading ownership would result in lost vnode: $vnode")
          return None
        }
      }
    }

    val newOwnership = new VNodeBasedOwnership(newTopology, newOverrideMap, hostInfo)
    // The hash is compared last, so the more specific safety errors above are the ones logged
    // first.
    if (newOwnership.clusterHash == expectedHash) {
      Some(newOwnership)
    } else {
      error(s"Reloading ownership would result in cluster hash: ${newOwnership.clusterHash}. Expected: $expectedHash")
      None
    }
  }

  /**
    * Reloads a single override from persistence
    */
  override def reloadOverride(ns: String,
                              clusterPersistenceLayer: ClusterPersistenceLayer): VNodeBasedOwnership = {
    // If we lost ownership we want to delete the override. Otherwise we want to reload it
    val oldOverride = overrides.get(ns)
    val newOverrides = OwnershipOverride.toMap(clusterPersistenceLayer.readOverrides())

    val sanityCheck = oldOverride match {
      case None => newOverrides - ns
      case Some(oldHost) => newOverrides.updated(ns, oldHost)
    }

    // since we know which one we reloaded and we should be serializing everything (meaning no conflicting writes) we
    // can do a quick sanity check to make sure what we expect to be true (ownership hasn't changed) is true
    if (sanityCheck != overrides) {
      throw com.firebase.core.persistence.CorruptionException("Reloading cluster config result in an unexpected " +
        "override map. Reload for " + ns + " resulted in " + newOverrides + ", expected " + sanityCheck)
    }

    copy(overrides = newOverrides)
  }

  /**
    * Begins the move of vnode to newOwner. Just a wrapper around VirtualTopology method of the same name.
    */
  override def moveVNode(vnode: VNode, newOwner: Hostname, barrier: Future[Unit]): VNodeBasedOwnership = {
    // Only the current owner may start a move. Otherwise this throws IllegalStateException and the
    // state is unchanged.
    val currentOwner = vnodeOwnership.assignments(vnode).nss
    if (currentOwner != hostInfo.thisHost) {
      throw new IllegalStateException(s"vnode $vnode cannot be moved because it is owned by " +
          s"$currentOwner, not this host (${hostInfo.thisHost})")
    }

    copy(vnodeOwnership = vnodeOwnership.startMove(vnode, newOwner, barrier))
  }

  /**
    * Ends the move of vnode to newOwner. Updates the underlying VirtualTopology.
    */
  override def finishVNodeMove(vnode: VNode, newOwner: Hostname): VNodeBasedOwnership = {
    val currentState = vnodeOwnership.assignments(vnode)
    // The vnode's nss must already be newOwner before the move can finish. Otherwise this logs and
    // throws IllegalStateException.
    if (currentState.nss != newOwner) {
      val msg = s"Cannot finish move of vnode $vnode which is state: $currentState"
      error(msg)
      throw new IllegalStateException(msg)
    }

    copy(vnodeOwnership = vnodeOwnership.updated(vnode, newOwner))
  }

  /**
    * Reloads the ownership state of a single virtual node
    */
  override def reloadVNodeOwner(vnode: VNode, clusterPersistenceLayer: ClusterPersistenceLayer): VNodeBasedOwnership = {
    copy(vnodeOwnership = vnodeOwnership.updated(vnode, clusterPersistenceLayer.ownerOfVNode(vnode)))
  }

  /**
    * Returns the ownership state of a given vnode or None if the vnode doesn't exist
    */
  override def ownershipOfVNode(vnode: VNode): Option[VNodeOwnershipState] = {
    vnodeOwnership.assignments.get(vnode)
  }

  /**
    * Returns the vnode where the given namespace is placed
    */
  override def getVNode(namespace: String): Option[VNode] = {
    if (overrides.contains(namespace)) {
      // This is a sucky edge case. There are basically a couple states we could be in:
      // 1) This namespace is owned and new data should be stored with the original vnode
      // 2) this namespace is owned and new data should go with the "hash" owner
      // 3) This namespace has moved and all new data should go to the new owner...regardless of what the hash owner is
      // 4) This namespace has moved, but the destination owner is subsequently overriden.
      // In any one of these cases we don't know which vnode to return...so we return none and either 1) error out or
      // 2) just don't ping the cache. We choose the 2nd path for now
      None
    } else {
      Some(vnodeOwnership.mapping.owner(namespace))
    }
  }

  /**
    * Only perform the vnode look-up if needed (the namespace is not overridden)
    */
  override def getOwner(ns: String): ZoneOwnershipState = {
    val thisHost = hostInfo.thisHost
    overrides.get(ns) match {
      // The backticks compare against the existing thisHost value instead of binding a new name,
      // so only an override naming this host is Local.
      case Some(`thisHost`) => Local(hostInfo)
      case Some(otherHost) => NonLocal(otherHost, hostInfo.domainInfo)
      // The vnode topology is consulted only when the namespace has no override.
      case None => vnodeOwnership.getNamespaceOwner(ns).toZoneOwnershipState(hostInfo)
    }
  }

  /**
    * Returns a string with the overrides and vnode ownership set
    */
  override def displayString: String = {
    "Overrides: " + overrides.mapValues(_.name).toList.sortBy(_._1) + "; " +
      "vnodes: " + vnodeOwnership.assignments.mapValues(_.nss).toList.sortBy(_._1)
  }

  /**
   * Lazy, so each immutable instance hashes its state at most once; copies compute their own.
   */
  override lazy val clusterHash: String = ClusterConfig.computeHash(vnodeOwnership, overrides)

  override lazy val vnodeMappingHash: String = ClusterConfig.computeVNodeMappingHash(vnodeOwnership)

  override lazy val overridesMappingHash: String = ClusterConfig.hashOverrides(overrides)

  override def getHashBasedOwner(ns: String): Hostname = vnodeOwnership.getNamespaceOwner(ns).nss

}
