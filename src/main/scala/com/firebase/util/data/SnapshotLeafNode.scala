/*
 * Behavior common to every leaf value. Size totals add the cost of the priority, and get and set
 * by path reach inside a leaf only through .priority. Factories map Scala values to leaf classes
 * through CanSnapshot instances. When no priority is given, they reuse shared instances for true,
 * false, the empty string and longs from -100 to 100.
 */
package com.firebase.util.data

import java.nio.charset.StandardCharsets

import com.firebase.util.collections.path.{Empty, Path, Priority, PriorityPath}
import com.firebase.util.collections.tree.LeafTree

/**
 * A Node that is a "leaf" in the database tree.  This means that it has no children and instead has a concrete
 * value (of type T)
 * @tparam T The type contained in this leaf.
 */
trait SnapshotLeafNode[T] extends DataSnapshotNode {
  import SnapshotLeafNode.CanSnapshot

  def priority: Option[PriorityLeaf]

  override def nodeCount: Long = 1L

  def value: T

  /**
   * With a priority, adds that leaf's own BSON size plus 13. For example, a long carrying a double
   * priority gives 8 + 8 + 13 = 29.
   */
  override def bsonByteCount: Long = {
    val priorityBsonBytes = priority match {
      case Some(pri) => pri.asLeafNode.bsonByteCount + 13L // overhead of the priority entry
      case None      => 0L
    }
    priorityBsonBytes + valueBsonBytes
  }

  /**
   * With a priority, adds its JSON byte count plus 24. For example, true with the string priority
   * "ab" gives 4 + (2 + 2) + 24 = 32.
   */
  override def byteCount: Long = {
    val priorityByteCount = priority match {
      case Some(pri) => pri.asLeafNode.byteCount + 24L
      case None      => 0L
    }
    priorityByteCount + valueByteCount
  }

  def valueBsonBytes: Long
  def valueByteCount: Long

  override def isEmpty: Boolean = false

  /**
   * A leaf has no children, so it already satisfies every index and is returned unchanged.
   */
  override def indexed(index: IndexDefinition[_]): SnapshotLeafNode[T] = this

  override def isIndexed(index: IndexDefinition[_]): Boolean = true

  /**
   * Only .priority counts as a child, and only while a priority is set.
   */
  def hasChild(childName: String) = {
    childName == Priority && priority.isDefined
  }

  /**
   * Reports data unless excludedPaths holds a leaf at the empty path, which covers this whole
   * value.
   */
  override def hasDataBesides(excludedPaths: LeafTree[LeafTree.Skeleton.Sentinel]): Boolean = {
    excludedPaths.getLeaf(Nil).isEmpty
  }

  /**
   * Returns a leaf of the same value type with the given priority. The concrete classes switch
   * between their no-priority and with-priority variants.
   */
  def setPriority(newPriority: Option[PriorityLeaf]): SnapshotLeafNode[T]

  /**
   * An empty path replaces this node, the .priority path sets the priority, and any other path replaces this leaf
   * with a node holding the new child (keeping the priority).
   *
   * @param path where to update
   * @param newSnap new node value
   * @return the updated node
   */
  override def set(path: Path, newSnap: DataSnapshotNode): DataSnapshotNode = path match {
    case Nil => newSnap
    // A long priority is stored as a double, and null clears the priority. Booleans and children
    // nodes throw.
    case PriorityPath => newSnap match {
      case pri: SnapshotStringNode          => setPriority(Some(pri))
      case pri: SnapshotDoubleNode          => setPriority(Some(pri))
      case pri: SnapshotDeferredValueNode   => setPriority(Some(pri))
      case l: SnapshotLongNode              => setPriority(Some(SnapshotDoubleNode(l.value.toDouble)))
      case SnapshotNullNode                 => setPriority(None)
      case _                                =>
        throw new IllegalStateException("Priority must be either null, deferred, string, or double")
    }
    // Any other path builds the new subtree starting from the empty node, which drops this leaf's
    // value. For example, setting a/b to 1 gives a children node a holding b = 1.
    case _ =>
      val replacement = SnapshotNullNode.set(path, newSnap)
      // If the result is empty, such as when writing null, the leaf stays as it was.
      if (replacement.isEmpty) {
        this
      } else {
        // Reapplies the old priority to the new node so that the priority survives the
        // replacement.
        priority match {
          case None => replacement
          case Some(priorityLeaf) => replacement.set(PriorityPath, priorityLeaf.asLeafNode)
        }
      }
  }

  /**
   * Lookup by a single name: only .priority yields something, as a leaf, and every other name
   * gives the null node.
   */
  override def get(child: String): DataSnapshotNode = {
    if (child == Priority) {
      priority match {
        case None      => SnapshotNullNode
        case Some(pri) => pri.asLeafNode
      }
    } else {
      SnapshotNullNode
    }
  }

  /**
   * Any path other than empty or .priority resolves to the empty node.
   */
  override def get(path: Path): DataSnapshotNode = path match {
    case Empty => this
    case PriorityPath => priority match {
      case None => SnapshotNullNode
      case Some(pri) => pri.asLeafNode
    }
    case _ => DataSnapshotNode.EMPTY
  }
}

object SnapshotLeafNode {

  /**
   * Type class that maps an input Scala type to the value type of the leaf it is stored as.
   */
  trait CanSnapshot[Input, Output] {
    def apply(value: Input, priority: Option[PriorityLeaf]): SnapshotLeafNode[Output]
  }

  implicit object BooleanLeaf extends CanSnapshot[Boolean, Boolean] {
    override def apply(b: Boolean, priority: Option[PriorityLeaf]): SnapshotBooleanNode = {
      createBoolean(b, priority)
    }
  }

  implicit object LongLeaf extends CanSnapshot[Long, Long] {
    override def apply(l: Long, priority: Option[PriorityLeaf]): SnapshotLongNode = {
      createLong(l, priority)
    }
  }

  /**
   * Ints are widened and stored as long leaves.
   */
  implicit object IntLeaf extends CanSnapshot[Int, Long] {
    override def apply(i: Int, priority: Option[PriorityLeaf]): SnapshotLongNode = {
      createLong(i.toLong, priority)
    }
  }

  implicit object DoubleLeaf extends CanSnapshot[Double, Double] {
    override def apply(d: Double, priority: Option[PriorityLeaf]): SnapshotDoubleNode = {
      SnapshotDoubleNode(d, priority)
    }
  }

  implicit object ByteArrayLeaf extends CanSnapshot[Array[Byte], Array[Byte]] {
    override def apply(s: Array[Byte], priority: Option[PriorityLeaf]): SnapshotStringNode = {
      createString(s, priority)
    }
  }

  /**
   * Strings are stored as their UTF-8 bytes.
   */
  implicit object StringLeaf extends CanSnapshot[String, Array[Byte]] {
    override def apply(s: String, priority: Option[PriorityLeaf]): SnapshotStringNode = {
      createString(s.getBytes(StandardCharsets.UTF_8), priority)
    }
  }

  /**
   * leafType chooses the node kind, e.g. with IntLeaf, 7 becomes a Long node holding 7.
   */
  def apply[I, O](value: I, priority: Option[PriorityLeaf] = None, leafType: CanSnapshot[I, O]): SnapshotLeafNode[O] = {
    leafType(value, priority)
  }

  /**
   * Picks the leaf kind from the static type of value and sets no priority. For example,
   * SnapshotLeafNode("hi") uses StringLeaf.
   */
  def apply[I, O](value: I)(implicit leafType: CanSnapshot[I, O]): SnapshotLeafNode[O] = leafType(value, None)

  /**
   * Shared no-priority boolean instances, returned by createBoolean whenever the priority is None.
   */
  private val TrueNoPriority: SnapshotBooleanNode = SnapshotBooleanNodeNoPriority(true)
  private val FalseNoPriority: SnapshotBooleanNode = SnapshotBooleanNodeNoPriority(false)

  private def createBoolean(b: Boolean, pri: Option[PriorityLeaf]): SnapshotBooleanNode = {
    if (pri.isDefined) {
      SnapshotBooleanNode(b, pri)
    } else if (b) {
      TrueNoPriority
    } else {
      FalseNoPriority
    }
  }

  /**
   * Longs from -100 to 100 with no priority come from two 101-entry tables, indexed by magnitude.
   */
  private val CACHED_LONG_MAX = 100
  private val PositiveLongNoPriority = Array.tabulate[SnapshotLongNode](CACHED_LONG_MAX + 1) { (n) => SnapshotLongNodeNoPriority(n.toLong) }
  private val NegativeLongNoPriority = Array.tabulate[SnapshotLongNode](CACHED_LONG_MAX + 1) { (n) => SnapshotLongNodeNoPriority(-n.toLong) }

  /**
   * For example, -7 with no priority returns NegativeLongNoPriority(7), and 100 returns the last
   * positive entry. Both 101 and -101 allocate new nodes.
   */
  private def createLong(n: Long, pri: Option[PriorityLeaf]): SnapshotLongNode = {
    if (pri.isDefined) {
      // There is a user-defined priority, we can't cache
      SnapshotLongNode(n, pri)
    } else if (n < -CACHED_LONG_MAX) {
      SnapshotLongNode(n) // allocate a new one, less than cache range
    } else if (n < 0) {
      // -n fits in an Int here because n lies between -100 and -1.
      NegativeLongNoPriority(-n.toInt) // return a cached instance
    } else if (n <= CACHED_LONG_MAX) {
      PositiveLongNoPriority(n.toInt) // return a cached instance
    } else {
      SnapshotLongNode(n) // above cache range
    }
  }

  /**
   * Shared empty-string leaf, used for zero-length values without a priority.
   */
  private val EmptyStringNoPriority = SnapshotStringNode("")
  /**
   * Zero-length input without a priority gets the shared instance. A priority always forces a new
   * with-priority node, even for empty bytes.
   */
  def createString(s: Array[Byte], pri: Option[PriorityLeaf]): SnapshotStringNode = {
    pri match {
      case None =>
        if (s.length == 0) {
          EmptyStringNoPriority
        } else {
          SnapshotStringNodeNoPriority(s)
        }
      case Some(priorityLeaf) => SnapshotStringNodeWithPriority(s, priorityLeaf)
    }
  }
}
