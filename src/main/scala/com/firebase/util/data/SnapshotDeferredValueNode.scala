/*
 * Leaf for values that the server resolves later, such as a timestamp or an increment. It has no
 * readable value and can itself serve as a priority. The companion checks a kind and an optional
 * raw value, and returns either a node or an IllegalServerValue error.
 */
package com.firebase.util.data

import com.firebase.util.memory.MemorySize
import com.firebase.util.result._

abstract class SnapshotDeferredValueNode(
    val deferredValueType: String,
    val priority: Option[PriorityLeaf])
  extends PriorityLeaf with SnapshotLeafNode[Nothing] {

  override def valueByteCount: Long = 13L
  /**
   * The kind string's length plus 5, so a 9-character kind costs 14 bytes.
   */
  override def valueBsonBytes: Long = deferredValueType.length + 5L

  /**
   * Reading the value always throws. Callers must use deferredValueType, and delta for increments.
   */
  override def value: Nothing =
    throw new Exception("cannot retrieve the value of a deferred value leaf node.")

  override def memorySize: Long =
    MemorySize.SnapshotDeferredValueNodeShallow +
      MemorySize.stringSizer(deferredValueType) +
      MemorySize.prioritySize(priority)
}

object SnapshotDeferredValueNode {
  import ServerValues._

  def apply(
    kind: String,
    rawValue: Option[Any],
    priority: Option[PriorityLeaf]
  ): Result[IllegalServerValue, SnapshotDeferredValueNode] = {
    (kind, rawValue) match {
      case (TIMESTAMP, None) => Value(SnapshotServerTimestampValueNode(priority))
      // A timestamp takes no raw value, so any Some is rejected.
      case (TIMESTAMP, _) => Error(IllegalServerValue(kind, s"unexpected value $rawValue"))
      case (INCREMENT, Some(i: Int)) => Value(SnapshotIncrementLongNode(i.toLong, priority))
      case (INCREMENT, Some(l: Long)) => Value(SnapshotIncrementLongNode(l, priority))
      // A Float is widened to Double.
      case (INCREMENT, Some(f: Float)) => Value(SnapshotIncrementDoubleNode(f, priority))
      case (INCREMENT, Some(d: Double)) => Value(SnapshotIncrementDoubleNode(d, priority))
      // Every other raw value for an increment is rejected, None included.
      case (INCREMENT, _) => Error(IllegalServerValue(kind, s"unsupported value type ${rawValue.getClass.toString}"))
      case _ => Error(IllegalServerValue(kind, s"unknown ServerValue kind $kind"))
    }
  }
}
