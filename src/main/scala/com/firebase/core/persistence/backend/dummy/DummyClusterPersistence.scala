/*
 * Keeps cluster ownership state in memory as a set of vnode-to-host bindings and a map from
 * namespace to override host; both are reassigned by each mutator rather than changed in place.
 * Bindings can be replaced wholesale from a host-to-vnodes map, a binding set or a topology, and
 * are then read back or looked up per vnode. Override changes that carry an expected prior value
 * go through matchingOverride, which runs the change only when the stored entry equals that
 * expectation and otherwise returns a CorruptionException failure.
 */
package com.firebase.core.persistence.backend.dummy

import com.firebase.core.namespace.cluster.{VNode, VNodeBinding, VirtualTopology}
import com.firebase.core.persistence.{
  ClusterPersistenceLayer,
  CorruptionException,
  OwnershipOverride
}
import com.firebase.core.util.Hostname

import scala.util.{Failure, Success, Try}

class DummyClusterPersistence(private[this] var namespaceOverrides: Map[String, Hostname],
                              private[this] var assignments: Set[VNodeBinding])
    extends ClusterPersistenceLayer {

  def setVNodeAssignments(newAssignments: Map[Hostname, Seq[VNode]]): Unit = {
    // Flattens each host's vnode list into one binding per vnode; a vnode listed under two hosts
    // yields two bindings.
    assignments = newAssignments
      .flatMap {
        case (nss, vnodes) =>
          vnodes.map(VNodeBinding(_, nss))
      }
      .toSet
  }

  def setBindings(bindings: Set[VNodeBinding]): Unit = {
    assignments = bindings
  }

  def setBindingsFromTopology(virtualTopology: VirtualTopology): Unit = {
    val hosts = virtualTopology.assignments.toList.map {
      case (vnode, ownershipState) => (ownershipState.nss, vnode)
    }
    // Groups the (host, vnode) pairs by host, so vnodes a and b both owned by h become h ->
    // List(a, b).
    val vnodeAssignments = hosts.groupBy(_._1).mapValues(_.map(_._2))
    setVNodeAssignments(vnodeAssignments)
  }

  def resetOverrides(): Unit = {
    namespaceOverrides = Map.empty
  }

  def setOverrides(overrides: Map[String, Hostname]): Unit = {
    // Clearing first leaves exactly the given overrides; each insert then succeeds because its
    // namespace is empty, and the Try results are discarded.
    resetOverrides()
    for ((ns, host) <- overrides) {
      insertOverride(ns,host)
    }
  }

  def removeOverride(namespace: String, hostname: Hostname): Unit = {
    namespaceOverrides.get(namespace) match {
      // Drops the override only when it points at the given host; a different host or a missing
      // entry leaves the map unchanged.
      case Some(foundHost) => if (foundHost == hostname) {
        namespaceOverrides -= namespace
      }
      case None => // no-op, succeed
    }
  }

  /**
    * Return all the current namespace overrides.
    */
  override def readOverrides(): Set[OwnershipOverride] = {
    namespaceOverrides map {
      case (ns, owner) => OwnershipOverride(ns, owner)
    } toSet
  }

  private[this] def matchingOverride(namespace: String, existing: Option[Hostname])
                                    (f: => Unit): Try[Unit] = {
    namespaceOverrides.get(namespace) match {
      // Backquotes compare the stored Option against existing, so None means "no override yet" and
      // Some(h) means "currently h"; the by-name f runs only on a match.
      case `existing` =>
        f
        Success(())
      case found =>
        Failure(CorruptionException(s"Existing override mismatch for $namespace: expected $existing, found $found"))
    }
  }

  /**
    * Return all vnode assignments.
    */
  override def readVNodeAssignments(): Set[VNodeBinding] = assignments

  override def ownerOfVNode(vnode: VNode): Hostname = {
    // Throws NoSuchElementException when no binding holds the vnode; with duplicate bindings the
    // first one found wins.
    assignments.find(_.vnode == vnode).get.nss
  }

  override def updateVNode(vnode: VNode, currentOwner: Hostname, newOwner: Hostname): Try[Unit] = {
    // Removing an absent binding changes nothing, so this returns Success even when currentOwner
    // was wrong.
    assignments = assignments - VNodeBinding(vnode, currentOwner)
    assignments = assignments + VNodeBinding(vnode, newOwner)
    Success(())
  }

  /**
    * Initialize all vnodes.
    *
    * @param vnodes The vnodes to initialize
    * @param initialOwner The hostname to mark as owning the vnode
    * @return Whether we successfully initialized the vnode
    */
  def seedVNodes(vnodes: Set[VNode], initialOwner: Hostname): Try[Unit] = {
    // Replaces every existing binding, not only those for the given vnodes.
    assignments = vnodes.map(VNodeBinding(_, initialOwner))
    Success(())
  }

  override protected def replaceOverride(namespace: String,
                                         newOwner: Hostname,
                                         existingOverride: Hostname): Try[Unit] = {
    matchingOverride(namespace, Some(existingOverride)) {
      namespaceOverrides += (namespace -> newOwner)
    }
  }

  /**
    * Insert an override for a namespace to a particular hostname.
    * Fails if the namespace already has an override.
    */
  override def insertOverride(namespace: String, newOwner: Hostname): Try[Unit] = {
    matchingOverride(namespace, None) {
      namespaceOverrides += (namespace -> newOwner)
    }
  }

  override protected def deleteOverride(namespace: String,
                                        existingOverride: Hostname): Try[Unit] = {
    matchingOverride(namespace, Some(existingOverride)) {
      namespaceOverrides -= namespace
    }
  }
}
