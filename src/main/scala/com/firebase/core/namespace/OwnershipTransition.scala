/*
 * Models describable ownership changes: reassigning a vnode to a host, or adding, replacing or
 * removing a namespace host override. For the override kinds, maybeSource and maybeTarget expose
 * the previous and new owner, with None meaning there is no override on that side. The companion
 * apply derives the right kind from the current and target owners.
 */
package com.firebase.core.namespace

import com.firebase.core.namespace.cluster.VNode
import com.firebase.core.util._

sealed trait OwnershipTransition { def description: String }
sealed trait NamespaceOwnershipTransition extends OwnershipTransition {
  def namespace: String
  def maybeSource: Option[Hostname]
  def maybeTarget: Option[Hostname]
}

/**
  * Describes the override portion of the change we intend to make to ownership
  */
object NamespaceOwnershipTransition {
  /**
   * Example: (Some(a), Some(b)) gives ReplaceHostOverride with source a and target b, while
   * (Some(a), Some(a)) gives None.
   */
  def apply(namespace: String, currentOwner: Option[Hostname], targetOwner: Option[Hostname]): Option[NamespaceOwnershipTransition] = {
    // Equal owners, including both None, stop here, which is why the match below needs no (None,
    // None) case.
    if (currentOwner == targetOwner) None // redundant override, nothing to do
    else (currentOwner, targetOwner) match {
      case (Some(previous), None) => Some(RemoveHostOverride(namespace, previous))
      case (None, Some(newOwner)) => Some(AddHostOverride(namespace, newOwner))
      case (Some(previous), Some(newOwner)) => Some(ReplaceHostOverride(namespace, previous, newOwner))
    }
  }
}

// vnode ownership
case class ReassignVNode(vnode: VNode, newOwner: Hostname) extends OwnershipTransition {
  def description: String = s"Reassigning vnode $vnode to $newOwner"
}

// namespace host override
case class AddHostOverride(namespace: String, newOwner: Hostname) extends NamespaceOwnershipTransition {
  def description: String = s"Adding namespace host override assigning $namespace to $newOwner"
  override def maybeSource: Option[Hostname] = None
  override def maybeTarget: Option[Hostname] = Some(newOwner)
}
case class ReplaceHostOverride(namespace: String, oldOwner: Hostname, newOwner: Hostname) extends NamespaceOwnershipTransition {
  def description: String = s"Replacing namespace host override assigning $namespace to $newOwner (previously assigned to $oldOwner)"
  override def maybeSource: Option[Hostname] = Some(oldOwner)
  override def maybeTarget: Option[Hostname] = Some(newOwner)
}
case class RemoveHostOverride(namespace: String, oldOwner: Hostname) extends NamespaceOwnershipTransition {
  def description: String = s"Removing namespace host override assigning $namespace to $oldOwner"
  override def maybeSource: Option[Hostname] = Some(oldOwner)
  override def maybeTarget: Option[Hostname] = None
}
