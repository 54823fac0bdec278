/*
 * The single shared empty tree: as a Tree[Nothing] it stands in for any element type and answers
 * every lookup with None.
 */
package com.firebase.util.collections.tree

import com.firebase.util.collections.map.FbMap
import com.firebase.util.memory.{CanSizeAnythingIncorrectly, MemorySize}

case object EmptyTree extends Tree[Nothing]()(CanSizeAnythingIncorrectly) {
  override def value: Option[Nothing] = None
  override def children: FbMap[String, Tree[Nothing]] = Tree.emptyChildren[Nothing]
  override def isEmpty: Boolean = true
  /**
   * Only the shallow node cost, since there is no item or child to add.
   */
  override def memorySize(): Long = MemorySize.TreeShallow

  override def get(relativePath: List[String]): Option[Nothing] = None
  override def subTree(relativePath: List[String]): Option[Tree[Nothing]] = None
}
