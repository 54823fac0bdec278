package com.firebase.util

import java.nio.charset.StandardCharsets

import com.firebase.util.encoding.Ints
import com.firebase.util.memory.CanSize

package object data {
  type Name = String
  type SnapshotKey = Name
  def fromStr(str: String): Name = str
  /**
   * Strings equal to the sentinel names come back as the MIN_KEY and MAX_KEY instances themselves,
   * which keyOrdering needs because it tests the sentinels by reference.
   */
  def convertRawFallbackKey(s: String) = s match {
    case MIN_KEY => MIN_KEY
    case MAX_KEY => MAX_KEY
    case x => fromStr(x)
  }
  case object IndexFallback
  type IndexSet = Set[IndexDefinition[_]]
  implicit object CanSizeIndexSet extends CanSize[Set[IndexDefinition[_]]] {
    // XXX this is almost certainly not true - should start digging into objects here
    def sizeOf[B <: Set[IndexDefinition[_]]](obj: B): Long = 0
  }

  sealed trait ShallowData {
    def asScala: Any
  }
  case class ShallowLeaf(leaf: SnapshotLeafNode[_]) extends ShallowData {
    override def asScala: Any = leaf match {
      case node: SnapshotStringNode => new String(node.value, StandardCharsets.UTF_8)
      case _ => leaf.value
    }
  }
  case object ShallowNull extends ShallowData {
    override def asScala = null
  }
  case object ObjectSentinel extends ShallowData {
    /**
     * Returns itself rather than null, so a node with children stays distinguishable from
     * ShallowNull.
     */
    override def asScala = this
  }

  implicit def snapToShallow(snap: DataSnapshotNode): ShallowData = snap match {
    case SnapshotNullNode => ShallowNull
    case _: SnapshotChildrenNode | SnapshotMaxNode => ObjectSentinel
    case leaf: SnapshotLeafNode[_] => ShallowLeaf(leaf)
  }
  object ShallowData {
    def apply(snap: DataSnapshotNode): ShallowData = implicitly[ShallowData](snap)
  }

  /**
    * Comparator for name strings: the max and min keys sort last and first, integer keys sort numerically
    * before all other keys, and the rest sort lexicographically.
    */
  final val keyOrdering: Ordering[String] = new Ordering[String] {
    override def compare(x: String, y: String) = {
      // Sentinels are matched with eq, so only the MIN_KEY and MAX_KEY instances sort first or
      // last; an equal string built elsewhere sorts as an ordinary key.
      if (x eq MAX_KEY) {
        // x == MAX_KEY, not less than (1) if also max key, greater than (1) otherwise
        1
      } else if (y eq MAX_KEY) {
        // x != MAX_KEY, less than if y is
        -1
      } else if (x eq MIN_KEY) {
        // x == MIN_KEY, not greater than (-1) if also min key, less than (-1) otherwise
        -1
      } else if (y eq MIN_KEY) {
        // x != MIN_KEY, greater than if y is
        1
      } else {
        val xAsInt = Ints.unsafeTryParseBase10(x)
        if (Ints.isValidInt(xAsInt)) {
          val yAsInt = Ints.unsafeTryParseBase10(y)
          if (Ints.isValidInt(yAsInt)) {
            val cmp = Integer.compare(xAsInt.toInt, yAsInt.toInt)
            // Distinct strings that parse to the same int still get an order, with the shorter
            // string first.
            if (cmp == 0) {
              Integer.compare(x.length, y.length)
            } else {
              cmp
            }
          } else {
            -1
          }
        } else {
          if (Ints.representsValidInt(y)) {
            1
          } else {
            // Ordinary keys compare by UTF-16 code units.
            x.compareTo(y)
          }
        }
      }
    }
  }

  final val MIN_KEY: Name = fromStr("[MIN_NAME]")
  final val MAX_KEY: Name = fromStr("[MAX_NAME]")
}
