package com.firebase.util.collections.tree

import com.firebase.util.collections.map.FbMap
import com.firebase.util.memory.CanSize

case class ValueTree[A : CanSize](element: A)(override val memorySize: Long) extends Tree[A] {
  override def value: Option[A] = Some(element)
  override def children: FbMap[String, Tree[A]] = Tree.emptyChildren[A]
  override def isEmpty: Boolean = false
}
