/*
 * Splits two ascending sequences in one merge pass into items only on the left, pairs equal under
 * the ordering, and items only on the right.
 */
package com.firebase.util.collections

import scala.collection.mutable.ArrayBuffer

object VennDiagram {

  def fromSorted[T](left: Iterator[T], right: Iterator[T])
                   (implicit ordering: Ordering[T]): VennDiagram[T] = {

    val commonItems = ArrayBuffer.newBuilder[(T, T)]
    val leftItems = ArrayBuffer.newBuilder[T]
    val rightItems = ArrayBuffer.newBuilder[T]

    val leftIt = left.buffered
    val rightIt = right.buffered

    while (leftIt.hasNext && rightIt.hasNext) {
      val e1 = leftIt.head
      val e2 = rightIt.head
      val cmp = ordering.compare(e1, e2)
      // Equal heads pair up; otherwise the smaller head, given sorted input, has no match ahead
      // and goes to its own side.
      if (cmp == 0) {
         commonItems += (leftIt.next() -> rightIt.next())
      } else if (cmp < 0) {
        leftItems += leftIt.next()
      } else if (cmp > 0) {
        rightItems += rightIt.next()
      }
    }

    // Leftovers of the longer side are unmatched.
    leftItems ++= leftIt
    rightItems ++= rightIt

    new VennDiagram[T](leftItems.result(), commonItems.result(), rightItems.result())
  }
}

case class VennDiagram[T](
  leftOnly: Iterable[T],
  both: Iterable[(T, T)],
  rightOnly: Iterable[T])
