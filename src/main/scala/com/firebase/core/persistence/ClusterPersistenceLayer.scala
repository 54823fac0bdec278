/*
 * Declares storage for cluster ownership data: per-namespace host overrides and vnode-to-host
 * assignments. Every write returns a Try, so failures come back as values rather than thrown
 * exceptions. updateOverride is the single entry point for override changes: it matches each
 * transition kind to the insert, replace or delete method that applies.
 */
package com.firebase.core.persistence

import com.firebase.core.namespace.cluster.{VNode, VNodeBinding}
import com.firebase.core.namespace._
import com.firebase.core.util.Hostname

import scala.util.Try

trait ClusterPersistenceLayer {

  /**
    * Gets all configured namespace overrides
    *
    * @return A set of ownership overrides for each namespace that has overrides configured.
    */
  def readOverrides(): Set[OwnershipOverride]

  def readVNodeAssignments(): Set[VNodeBinding]

  def ownerOfVNode(vnode: VNode): Hostname

  def updateVNode(vnode: VNode, previous: Hostname, target: Hostname): Try[Unit]

  def updateOverride(transition: NamespaceOwnershipTransition): Try[Unit] = {
    transition match {
      // Note the argument order: replaceOverride takes target before previous, unlike the
      // transition's fields.
      case ReplaceHostOverride(namespace, previous, target) => replaceOverride(namespace, target, previous)
      case AddHostOverride(namespace, target)               => insertOverride(namespace, target)
      case RemoveHostOverride(namespace, previous)          => deleteOverride(namespace, previous)
    }
  }

  protected def deleteOverride(namespace: String, previous: Hostname): Try[Unit]

  protected def replaceOverride(namespace: String, target: Hostname, previous: Hostname): Try[Unit]

  def insertOverride(namespace: String, target: Hostname): Try[Unit]

}
