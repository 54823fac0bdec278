/*
 * A tree node that holds both a value and at least one child, with its memory size computed by the
 * caller and passed in separately.
 */
package com.firebase.util.collections.tree

import com.firebase.util.collections.map.FbMap
import com.firebase.util.memory.CanSize

case class FullTree[A : CanSize](element: A,
                                 override val children: FbMap[String, Tree[A]])
                                (override val memorySize: Long) extends Tree[A] {
  require(children.nonEmpty, "Full trees must have children")
  override def value: Option[A]  = Some(element)
  override def isEmpty: Boolean = false
}
