package com.firebase.core.namespace

import com.firebase.util.encoding.Ints
import com.firebase.util.prettyprint.DebugWriter

package object cluster {
  // A T that the compiler keeps apart from other T values.
  type @@[T, Tag] = T with Tag

  sealed trait VNodeTag
  type VNode = String @@ VNodeTag

  /**
   * Only retags the string without validating it, so any string becomes a VNode.
   */
  @inline implicit def fromStr(str: String): VNode = str.asInstanceOf[VNode]

  implicit final val vnodeOrdering: Ordering[VNode] =
    new Ordering[VNode] {
      // Integer-valued vnodes compare numerically, so "9" sorts before "10", unlike plain string
      // order; all integers precede non-integer strings, which compare lexicographically among
      // themselves.
      override def compare(x: VNode, y: VNode): Int = {
        val xAsInt = Ints.unsafeTryParseBase10(x)
        if (Ints.isValidInt(xAsInt)) {
          val yAsInt = Ints.unsafeTryParseBase10(y)
          if (Ints.isValidInt(yAsInt)) {
            val cmp: Int = Integer.compare(xAsInt.asInstanceOf[Int], yAsInt.asInstanceOf[Int])
            if (cmp == 0) {
              // fall back to length comparison to ensure stable ordering for keys like "0", "00", "000"
              Integer.compare(x.length, y.length)
            } else {
              cmp
            }
          } else {
            // Integers come before non-integer strings
            -1
          }
        } else if (Ints.representsValidInt(y)) {
          // Integers come before non-integer strings.
          1
        } else {
          x.compareTo(y)
        }
      }
    }

  implicit val vnodeWriter: DebugWriter[VNode] = DebugWriter.stringWriter.contramap[VNode](vnode => vnode)

}
