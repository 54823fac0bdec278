/*
 * Provides the tree-backed map and builds a balanced red-black tree straight from sorted keys and
 * values. Updates wrap the tree returned by update in a new map, and removals pass through
 * fromTree so deleting the last key yields the empty map; a shrinking tree map never turns back
 * into an array map. Range queries copy the chosen entries out and rebuild them through
 * FbMap.buildFromSortedSeqs, so they may return any FbMap type.
 */
package com.firebase.util.collections.map

import com.firebase.util.collections.tree.FbRedBlackTree
import com.firebase.util.collections.tree.FbRedBlackTree._
import scala.collection._

private[map] object FbTreeMap {
  def buildFromSortedSeqs[A, B](keys: IndexedSeq[A],
                                values: IndexedSeq[B],
                                size: Int)(implicit ord: Ordering[A]) =
    new FbTreeMap[A, B](balancedRBTreeFromSortedSeqs(keys, values, size), ord)

  private def fromTree[A, B](tree: Tree[A, B])(implicit ord: Ordering[A]) = {
    // An empty tree becomes FbMap.empty, so each FbTreeMap holds at least one entry.
    if (isEmpty(tree)) {
      FbMap.empty[A, B]
    } else {
      new FbTreeMap[A, B](tree, ord)
    }
  }

  /**
   * Floor of log base 2 for x >= 1: for 11 the shifts give 5, 2, 1 and then 0 at exp 4, so the
   * result is 3; x <= 0 gives 0.
   */
  private final def lg2Floor(x: Int): Int = {
    var exp = 1
    while ((x >> exp) > 0) {
      exp += 1
    }
    exp - 1
  }

  /**
   * Builds a balanced tree from the sorted keys and values: the black nodes form a perfect
   * tree and the remaining entries become red leaves.
   */
  private def balancedRBTreeFromSortedSeqs[A, B](keys: IndexedSeq[A],
                                                  values: IndexedSeq[B],
                                                  size: Int)
                                                (implicit ordering: Ordering[A]): Tree[A, B] = {

    // Size 0 fails here with an IllegalArgumentException.
    require(size > 0)
    // With 10 entries, blackTreeDepth is 3, so 7 entries form a perfect black tree and redNodes =
    // 3 become red leaves.
    val blackTreeDepth = lg2Floor(size + 1)
    val redNodes = size - (1 << blackTreeDepth) + 1

    @inline def key(i: Int) = keys(i)
    @inline def value(i: Int) = values(i)

    def helper(offset: Int,
                stopAt: Int,
                depth: Int): Tree[A, B] = {

      // Maps a black node's in-order number to its seq position: for size 10, black nodes 0 to 6
      // take positions 0, 2, 4, 6, 7, 8, 9, leaving the odd positions 1, 3 and 5 for red leaves.
      def blackIndex(i: Int) = if (i > redNodes) i + redNodes else i * 2
      def rawLeaf      (i: Int) = RedTree(key(i), value(i), null, null)
      def rightLeaf    (i: Int) = if (redNodes > i                ) rawLeaf(i * 2 + 1)  else null
      def leftLeaf     (i: Int) = if (redNodes >= i && i > 0     ) rawLeaf(i * 2 - 1)  else null

      // Width 1 is a bottom black node that takes the red entries beside it: for size 10, node 0
      // (position 0) gets red 1 on its right and node 2 (position 4) gets reds 3 and 5, so an
      // in-order walk reads positions 0 to 9.
      stopAt - offset match {
        case 1 => BlackTree(key(blackIndex(offset)), value(blackIndex(offset)), leftLeaf(offset), rightLeaf(offset))
        case n if n <= 0 => sys.error("Defect: invariance violation")
        case width  =>
          // The median becomes this black node and each half a subtree, so every root-to-leaf path
          // crosses the same number of black nodes.
          val median = offset + width / 2
          val leftSide = helper(offset, median, depth + 1)
          val rightSide = helper(median + 1, stopAt, depth + 1)
          BlackTree(key(blackIndex(median)), value(blackIndex(median)), leftSide, rightSide)
      }
    }
    helper(0, size - redNodes, 0)
  }
}

/**
 * Map backed by a persistent red-black tree, for sizes above ARRAY_TO_RB_TREE_SIZE_THRESHOLD.
 */
private[map] final class FbTreeMap[A, +B](tree: Tree[A, B], val ordering: Ordering[A]) extends NonEmptyFbMap[A, B] with Serializable {
  private[this] implicit def ord: Ordering[A] = ordering

  override def size: Int = FbRedBlackTree.count(tree)

  override def get(key: A): Option[B] = FbRedBlackTree.get(tree, key)

  override def contains(key: A): Boolean = FbRedBlackTree.contains(tree, key)

  /**
   * Always stays a tree, even above the big array map threshold.
   */
  override def updated[B1 >: B](key: A, value: B1): NonEmptyFbMap[A, B1] =
    new FbTreeMap[A, B1](update(tree, key, value), ordering)

  /**
   * An absent key returns this map without touching the tree.
   */
  override def -(key: A): FbMap[A, B] = if (contains(key)) FbTreeMap.fromTree(delete(tree, key)) else this

  override def mapValuesWithKey[C](f: (A, B) => C): NonEmptyFbMap[A, C] =
    new FbTreeMap[A, C](FbRedBlackTree.mapValuesWithKey(tree, f), ordering)

  override def foreach2[U](f: (A, B) => U): Unit = FbRedBlackTree.foreach(tree, f)

  override def foreach[U](f: ((A, B)) => U): Unit = FbRedBlackTree.foreach(tree, (k: A, v: B) => f((k, v)))

  override def iterator: Iterator[(A, B)] = FbRedBlackTree.iterator(tree)

  override def keysIterator: Iterator[A] = FbRedBlackTree.keysIterator(tree)

  override def valuesIterator: Iterator[B] = FbRedBlackTree.valuesIterator(tree)

  override def iteratorFrom(key: A): Iterator[(A, B)] = FbRedBlackTree.iterator(tree, Some(key))

  override def keysIteratorFrom(key: A): Iterator[A] = FbRedBlackTree.keysIterator(tree, Some(key))

  override def valuesIteratorFrom(key: A): Iterator[B] = FbRedBlackTree.valuesIterator(tree, Some(key))

  override def reverseIterator: Iterator[(A, B)] = FbRedBlackTree.iterator(tree, reverse = true)

  override def reverseIteratorFrom(key: A): Iterator[(A, B)] = FbRedBlackTree.iterator(tree, Some(key), reverse = true)

  override def reverseValuesIterator: Iterator[B] = FbRedBlackTree.valuesIterator(tree, reverse = true)

  override def reverseValuesIteratorFrom(key: A): Iterator[B] = FbRedBlackTree.valuesIterator(tree, Some(key), reverse = true)

  /**
   * Entries run from the first key iteratorFrom yields up to, but not including, until: on keys 1
   * to 30, from 5 until 9 keeps keys 5 to 8, which come back as an FbArrayMap.
   */
  override def rangeImpl(from: Option[A], until: Option[A]): FbMap[A, B] = {
    val fromStart = from.fold(iterator)(iteratorFrom)
    val entries = until.fold(fromStart)(end => fromStart.takeWhile(entry => ordering.lt(entry._1, end))).toIndexedSeq
    FbMap.buildFromSortedSeqs(entries.map(_._1), entries.map(_._2), entries.size)
  }
}
