package com.firebase.core.namespace.cluster

import com.firebase.core.persistence.ClusterPersistenceLayer
import com.firebase.core.util.Hostname

import scala.concurrent.Future

/**
  * The ownership provider for a single zone. I.e. if you ask for the owner of a namespace who is not in this zone
  * then I have no idea what to tell you.
  */
trait ZoneNamespaceOwnership extends NamespaceOwnership {
  /**
    * Returns the host that owns the given namespace.
    */
  override def getOwner(ns: String): ZoneOwnershipState

  /**
    * Reloads the override list if and only if the cluster hash after the load is equal to the expected hash and it
    * is safe to load the new ownership data. This might not be the case if cluster state has changed in the DB but
    * this host has not yet heard about it (and therefore can't load the new data yet). Or it might be the case that
    * this host is still seeing stale data and the reload should be tried again once it has gotten the latest cluster
    * state.
    */
  override def reloadAllOverrides(expectedHash: String,
                         clusterPersistenceLayer: ClusterPersistenceLayer): Option[ZoneNamespaceOwnership]

  /**
    * Reloads all ownership data if and only if the cluster hash after the load is equal to the expected hash and it
    * is safe to load the new ownership data. This might not be the case if cluster state has changed in the DB but
    * this host has not yet heard about it (and therefore can't load the new data yet). Or it might be the case that
    * this host is still seeing stale data and the reload should be tried again once it has gotten the latest cluster
    * state.
    */
  override def reloadAllOwnership(expectedHash: String,
                         clusterPersistenceLayer: ClusterPersistenceLayer): Option[ZoneNamespaceOwnership]

  /**
    * Reloads a single override from persistence
    */
  override def reloadOverride(ns: String,
                     clusterPersistenceLayer: ClusterPersistenceLayer): ZoneNamespaceOwnership

  /**
    * Begins the move of the virtual node to the new host. This node must be owned by this host. At the base level
    * we only care about the ownership state of the data which ends up being represented by the NonLocal
    * ownership state which is returned from getOwner
    */
  override def moveVNode(vnode: VNode,
                newOwner: Hostname,
                barrier: Future[Unit]): ZoneNamespaceOwnership = ???

  /**
    * Finishes the move of the virtual node to the new host. At this point the data has copied but the cluster has not yet
    * agreed on ownership. This node transitions from ownership by this host to ownership by the other host.
    */
  override def finishVNodeMove(vnode: VNode, newOwner: Hostname): ZoneNamespaceOwnership = ???

  /**
    * Reloads the ownership state of a single virtual node
    */
  override def reloadVNodeOwner(vnode: VNode,
                       clusterPersistenceLayer: ClusterPersistenceLayer): ZoneNamespaceOwnership = ???

}
