package com.firebase.util.collections.map

import com.firebase.util.collections.tree.FbRedBlackTree._
import scala.collection._

private[map] object FbTreeMap {
  def buildFromSortedSeqs[A, B](keys: IndexedSeq[A],
                                values: IndexedSeq[B],
                                size: Int)(implicit ord: Ordering[A]) =
    new FbTreeMap[A, B](balancedRBTreeFromSortedSeqs(keys, values, size), ord)

  private def fromTree[A, B](tree: Tree[A, B])(implicit ord: Ordering[A]) = {
    if (isEmpty(tree)) {
      FbMap.empty[A, B]
    } else {
      new FbTreeMap[A, B](tree, ord)
    }
  }

  /**
   * Floor of log2 for x >= 1, so 26 gives 4. Any x <= 1 gives 0.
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

    require(size > 0)
    // Black nodes form a perfect tree of 2^blackTreeDepth - 1 entries, and the rest become red
    // leaves. Example: size 26 gives depth 4, 15 black nodes and 11 red ones.
    val blackTreeDepth = lg2Floor(size + 1)
    val redNodes = size - (1 << blackTreeDepth) + 1

    @inline def key(i: Int) = keys(i)
    @inline def value(i: Int) = values(i)

    def helper(offset: Int,
                stopAt: Int,
                depth: Int): Tree[A, B] = {

      // Maps black index i to its sorted position. Red entries sit at odd positions 2j + 1 for j
      // below redNodes, and each is hung on whichever neighbouring black node is a leaf.
      def blackIndex(i: Int) = if (i > redNodes) i + redNodes else i * 2
      def rawLeaf      (i: Int) = RedTree(key(i), value(i), null, null)
      def rightLeaf    (i: Int) = if (redNodes > i                ) rawLeaf(i * 2 + 1)  else null
      def leftLeaf     (i: Int) = if (redNodes >= i && i > 0     ) rawLeaf(i * 2 - 1)  else null

      stopAt - offset match {
        case 1 => BlackTree(key(blackIndex(offset)), value(blackIndex(offset)), leftLeaf(offset), rightLeaf(offset))
        // Cannot be reached: the black count is 2^d - 1, so every range width is odd and splits
        // into two equal halves.
        case n if n <= 0 => sys.error("Defect: invariance violation")
        case width  =>
          val median = offset + width / 2
          val leftSide = helper(offset, median, depth + 1)
          val rightSide = helper(median + 1, stopAt, depth + 1)
          BlackTree(key(blackIndex(median)), value(blackIndex(median)), leftSide, rightSide)
      }
    }
    helper(0, size - redNodes, 0)
  }
}
