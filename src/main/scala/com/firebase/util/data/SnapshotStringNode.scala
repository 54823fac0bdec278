/*
 * Base for string leaves, which hold UTF-8 bytes. It sizes them as quoted JSON and as BSON
 * strings, and compares and hashes them by byte content plus priority. Strings sort above every
 * other leaf kind and below children nodes.
 */
package com.firebase.util.data

import java.nio.charset.StandardCharsets
import java.util

import com.firebase.util.misc.StringHelpers

abstract class SnapshotStringNode(val value: Array[Byte]) extends PriorityLeaf with SnapshotLeafNode[Array[Byte]] {
  override def valueByteCount: Long = value.length + 2L      // value length plus two quote chars
  /**
   * For example, "abc" costs 5 JSON bytes and 8 BSON bytes.
   */
  override def valueBsonBytes: Long = value.length + 5L      // length int plus terminating zero byte

  override def compare(that: DataSnapshotNode): Int = {
    that match {
      case SnapshotNullNode => 1

      case (_: SnapshotBooleanNode) |
           (_: SnapshotDoubleNode) |
           (_: SnapshotLongNode) |
           (_: SnapshotDeferredValueNode)       => 1

      case _: SnapshotChildrenNode => -1// children are always greater

      // Strings order among themselves through StringHelpers.compareContents on the raw bytes.
      case other: SnapshotStringNode  => StringHelpers.compareContents(value, other.value)
    }
  }

  override def equals(that: Any): Boolean = that match {
    // Arrays.equals compares contents, whereas == on arrays would compare references.
    case other: SnapshotStringNode => util.Arrays.equals(value, other.value) && priority == other.priority
    case _ => false
  }

  override def hashCode = util.Arrays.hashCode(value) + priority.hashCode * 1400

}

object SnapshotStringNode {
  def apply(value: String): SnapshotStringNode = SnapshotStringNodeNoPriority(value.getBytes(StandardCharsets.UTF_8))
  /**
   * Extractor that exposes the bytes and the priority for either concrete class.
   */
  def unapply(node: SnapshotStringNode): Option[(Array[Byte], Option[PriorityLeaf])] = Some((node.value, node.priority))
}
