/*
 * Collects key/child pairs in two growable array pairs, one for keys that Ints.representsValidInt
 * accepts and one for all other keys. On result(), the numeric pairs are always sorted and the
 * string pairs are sorted only if one arrived out of order. Both are then exposed to finishResult
 * as a single sequence with the numeric keys first.
 */
package com.firebase.util.data

import java.{util => ju}
import com.firebase.util.FbSorting
import com.firebase.util.encoding.Ints

/**
 * Builder for children with unique keys.
 *
 * 1. Numeric keys (`Ints.representsValidInt`) are kept apart and always sorted.
 * 2. Other keys are only sorted if they were not added in sorted sequence.
 * 3. The arrays grow as needed.
 */
final class ResizableUniqueSnapshotChildrenBuilder extends AbstractUniqueSnapshotChildrenBuilder {

  private var stringKeys = new Array[String](16)
  private var stringValues = new Array[DataSnapshotNode](16)
  private var stringsSize = 0
  private var lastKey: String = null
  /**
   * Goes false as soon as a string key compares lower than the one added before it, and returns to
   * true only on clear().
   */
  private var isSorted = true

  // We are free to sort these guys if need be.
  private var numericKeys = new Array[SnapshotKey](16)
  private var numericValues = new Array[DataSnapshotNode](16)
  private var numericSize = 0

  def +=(key: String, data: DataSnapshotNode): this.type = {
    if (Ints.representsValidInt(key)) {
      if (numericSize >= numericKeys.length) {
        // Doubles the capacity when the array is full, for example from 16 to 32 slots on the 17th
        // numeric key.
        numericKeys = ju.Arrays.copyOf(numericKeys, numericSize * 2)
        numericValues = ju.Arrays.copyOf(numericValues, numericSize * 2)
      }
      numericKeys(numericSize) = key
      numericValues(numericSize) = data
      numericSize += 1
    } else {
      // Uses String.compareTo, so order is judged lexicographically by UTF-16 code units.
      if (isSorted && lastKey != null && lastKey.compareTo(key) > 0) {
        isSorted = false
      }
      if (stringsSize >= stringKeys.length) {
        stringKeys = ju.Arrays.copyOf(stringKeys, stringsSize * 2)
        stringValues = ju.Arrays.copyOf(stringValues, stringsSize * 2)
      }
      stringKeys(stringsSize) = key
      lastKey = key
      stringValues(stringsSize) = data
      stringsSize += 1
    }

    this
  }

  def clear() {
    lastKey = null
    isSorted = true
    while (stringsSize > 0) {
      stringsSize -= 1
      stringKeys(stringsSize) = null
      stringValues(stringsSize) = null
    }
    while (numericSize > 0) {
      numericSize -= 1
      numericKeys(numericSize) = null
      numericValues(numericSize) = null
    }
  }

  def result(): SnapshotChildren = {
    // Numeric keys are always sorted with keyOrdering, because their add order is not tracked.
    FbSorting.sortAssociativeArrays(numericKeys, numericValues, 0, numericSize)(keyOrdering)
    if (!isSorted) {
      FbSorting.sortAssociativeArrays(stringKeys, stringValues, 0, stringsSize)
    }

    // Read-only views over both arrays with numeric keys first: with numericSize 2 and stringsSize
    // 3, index 3 reads stringKeys(1).
    val keys = new IndexedSeq[SnapshotKey] {
      final override def length: Int = stringsSize + numericSize

      final override def apply(idx: Int): SnapshotKey = if (idx < numericSize) numericKeys(idx) else stringKeys(idx - numericSize)
    }
    val children = new IndexedSeq[DataSnapshotNode] {
      final override def length: Int = stringsSize + numericSize

      final override def apply(idx: Int): DataSnapshotNode = if (idx < numericSize) numericValues(idx) else stringValues(idx - numericSize)
    }

    finishResult(keys, children, stringsSize + numericSize)
  }
}
