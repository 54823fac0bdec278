package com.firebase.util.data

import com.firebase.util.collections.path.Path._

trait RenderConstraintRenderable {
  /**
   * @return A sorted list of children
   */
  val childList: List[NamedSnapshot]

  /**
   * Returns true if this renderable is an empty update
   */
  def isEmpty: Boolean = childList.isEmpty

  /**
   * The approximate number of bytes when serialized
   */
  def byteCount: Long = childList.foldLeft(0L) { (sum, c) => sum + c.data.byteCount + c.name.length + JSON_OBJECT_PADDING}

  /**
   * Sorting by PriorityIndex first keeps the hash independent of childList order. Two lists with
   * the same children hash alike.
   */
  def hash: String = {
    HashHelpers.hashV1(childList.sorted(PriorityIndex).iterator, None)
  }
}
