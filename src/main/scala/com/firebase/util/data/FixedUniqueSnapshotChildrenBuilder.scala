/*
 * Collects up to maxSize key/child pairs in fixed arrays, sorts them in place by key on result(),
 * and hands them to finishResult.
 */
package com.firebase.util.data

import com.firebase.util.FbSorting

/**
 * ONLY USE THIS IF YOU KNOW THE MAX SIZE. There is NO RESIZING!
 */
final class FixedUniqueSnapshotChildrenBuilder(maxSize: Int) extends AbstractUniqueSnapshotChildrenBuilder {

  private val keys = new Array[SnapshotKey](maxSize)
  private val values = new Array[DataSnapshotNode](maxSize)
  private var size = 0

  /**
   * There is no bounds or duplicate check, so adding more than maxSize pairs throws
   * ArrayIndexOutOfBoundsException.
   */
  def +=(key: String, data: DataSnapshotNode): this.type = {
    keys(size) = key
    values(size) = data
    size += 1
    this
  }

  /**
   * Nulls each used slot so the builder drops its references to old children.
   */
  def clear() {
    while (size > 0) {
      size -= 1
      keys(size) = null
      values(size) = null
    }
  }

  def result(): SnapshotChildren = {
    FbSorting.sortAssociativeArrays(keys, values, 0, size)(keyOrdering)

    finishResult(keys, values, size)
  }
}
