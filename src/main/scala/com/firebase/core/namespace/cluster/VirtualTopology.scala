package com.firebase.core.namespace.cluster

import com.firebase.core.util.Hostname
import com.firebase.util.collections.map.FbMap

import scala.collection.immutable.SortedMap
import scala.concurrent.Future

object VNodeBinding {
  implicit val vNodeFirstOrdering: Ordering[VNodeBinding] = Ordering.by(b => (b.vnode, b.nss))

  /**
   * Keys come out in vnodeOrdering, so numeric vnodes sort as numbers. If a vnode appears twice,
   * the binding added last replaces the earlier one.
   */
  def toMap(mappings: Iterable[VNodeBinding]): SortedMap[VNode, Hostname] = {
    val builder = SortedMap.newBuilder[VNode, Hostname]

    mappings.foreach { case VNodeBinding(vnode, nss) =>
      builder += (vnode -> nss)
    }

    builder.result()
  }

  /**
   * Map keys are unique, so the result holds exactly one binding per vnode.
   */
  def fromMap(mappings: Map[VNode, Hostname]): Set[VNodeBinding] =
    mappings.map { case (vnode, owner) => VNodeBinding(vnode, owner) }.toSet
}

case class VNodeBinding(vnode: VNode, nss: Hostname)

case class VirtualTopology(mapping: VNodeMapping, assignments: FbMap[VNode, VNodeOwnershipState]) {
  /**
    * Compute the hostname of the NS server which currently owns the provided namespace.
    */
  def getNamespaceOwner(ns: String): VNodeOwnershipState = assignments(mapping.owner(ns))

  def updated(vnode: VNode, owner: Hostname): VirtualTopology = {
    copy(assignments = assignments.updated(vnode, VNodeAssigned(owner)))
  }

  def startMove(vnode: VNode, newOwner: Hostname, barrier: Future[Unit]): VirtualTopology =
    copy(assignments = assignments.updated(vnode, VNodeMigrating(newOwner, barrier)))
}

object VirtualTopology {

  /**
    * Instantiate a `VirtualTopology` given a vnode mapping and ownership assignments. If some vnodes of the mapping
    * are unassigned or if the ownership assigns vnodes outside the mapping's range, an assertion error is thrown.
    *
    * @param mapping A mapping from namespaces to vnodes
    * @param assignments A mapping from vnodes to nss hostnames
    * @throws java.lang.AssertionError If there are unassigned vnodes or extraneous assignments to nonexistant vnodes
    */
  def initializeOrThrow(mapping: VNodeMapping, assignments: Set[VNodeBinding]): VirtualTopology = {
    // ensure that the vnode range described by the mapping is equal to the set of vnodes present in the assignment
    val expectedRange: Set[VNode] = mapping.range
    val assignedRange: Set[VNode] = assignments.map(_.vnode)
    val unassignedVNodes: Set[VNode] = expectedRange.diff(assignedRange)

    if (unassignedVNodes.nonEmpty) {
      // Sorting uses vnodeOrdering, so the message lists vnodes as "2, 10" rather than "10, 2".
      throw new AssertionError("VNode ownership is missing hosts for the following vnodes: " + unassignedVNodes.toList.sorted.mkString(", "))
    }

    // Reached only when every expected vnode is assigned; both checks compare sets of vnodes
    // alone, not their owners.
    val extraVNodes = assignedRange.diff(expectedRange)

    if (extraVNodes.nonEmpty) {
      throw new AssertionError("VNode ownership contains the following unexpected vnodes: " + extraVNodes.toList.sorted.mkString(", "))
    }

    val ownership = {
      val b = FbMap.newBuilder[VNode, VNodeOwnershipState]
      b ++= assignments.iterator.map { case VNodeBinding(vnode, nss) => vnode -> VNodeAssigned(nss) }
      b.result()
    }

    VirtualTopology(mapping, ownership)
  }
}
