/*
 * Collects pairs in any order into a mutable red-black tree that keeps them sorted by key, then
 * walks it in order to fill key and value seqs for FbMap.buildFromSortedSeqs, which picks the map
 * type for the final size.
 */
package com.firebase.util.collections.map

import com.firebase.util.collections.{FbCompositeSeq, Builder2}
import com.firebase.util.collections.tree.MutableFbRedBlackTree
import scala.collection.mutable.ArraySeq

/**
 * A map builder for efficient building of FbMaps from unsorted sequences of (key, values) pairs
 */
final class FbMapBuilder[A, B](implicit ord: Ordering[A]) extends Builder2[A, B, FbMap[A, B]] {
  private[this] val inner: MutableFbRedBlackTree.Tree[A, B] = MutableFbRedBlackTree.Tree.empty[A, B]

  def get(a: A): Option[B] = MutableFbRedBlackTree.get(inner, a)

  def +=(a: A, b: B): this.type = {
    MutableFbRedBlackTree.insert(inner, a, b)
    this
  }

  def clear(): Unit = {
    MutableFbRedBlackTree.clear(inner)
  }

  def result(): FbMap[A, B] = mapResult { (_, v) => v }

  /**
   * f runs once per entry, in ascending key order.
   */
  def mapResult[C](f: (A, B) => C): FbMap[A, C] = {
    val size = inner.size

    // Large results go into composite seqs, smaller ones into an ArraySeq; both are exactly size
    // long, so noCopy lets a big array map adopt them.
    if (size > FbCompositeSeq.MAX_SEGMENT_LENGTH) {
      val keys = FbCompositeSeq.newBuilder[A]
      val values = FbCompositeSeq.newBuilder[C]

      keys.sizeHint(size)
      values.sizeHint(size)

      MutableFbRedBlackTree.foreach2(inner) { (k, v) =>
        keys += k
        values += f(k, v)
      }

      FbMap.buildFromSortedSeqs(keys.result(), values.result(), size, noCopy = true)
    }
    else {
      val keyArray = new ArraySeq[A](size)
      val valueArray = new ArraySeq[C](size)

      var i = 0
      MutableFbRedBlackTree.foreach2(inner) { (k, v) =>
        keyArray(i) = k
        valueArray(i) = f(k, v)
        i += 1
      }

      FbMap.buildFromSortedSeqs(keyArray, valueArray, size, noCopy = true)
    }
  }
}
