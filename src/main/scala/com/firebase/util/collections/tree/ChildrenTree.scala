/*
 * A tree node that holds child subtrees but no value of its own, with its memory size computed by
 * the caller and passed in separately.
 */
package com.firebase.util.collections.tree

import com.firebase.util.collections.map.FbMap
import com.firebase.util.memory.CanSize

case class ChildrenTree[A: CanSize](override val children:   FbMap[String, Tree[A]])
                                   (override val memorySize: Long) extends Tree[A] {
  require(children.nonEmpty, "Children trees must have children")
  override def value: Option[A]  = None
  override def isEmpty: Boolean = false
}
