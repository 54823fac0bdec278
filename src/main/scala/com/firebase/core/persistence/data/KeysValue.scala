/*
 * Turns a snapshot or a key collection into a KeysValue, paging keys by a KeysQuery. A leaf
 * snapshot becomes LeafNodeValue, and any other node contributes its key set. FULL keeps the keys
 * as given, while other queries sort them, skip past startAfter and keep at most limit keys; an
 * empty outcome becomes NullNodeValue.
 */
package com.firebase.core.persistence.data

import com.firebase.util.collections.FbArrayBuffer
import com.firebase.util.data.{DataSnapshotNode, KeysQuery, SnapshotLeafNode}

import scala.collection.{Iterable, Searching}

object KeysValue {

  private def apply(keys: Iterable[String]): KeysValue =
    if (keys.isEmpty) NullNodeValue else KeyNamesValue(keys)

  def fromSnap(query: KeysQuery, snap: DataSnapshotNode): KeysValue = snap match {
    case snapLeaf: SnapshotLeafNode[_] => LeafNodeValue(snapLeaf)
    case node: DataSnapshotNode => fromKeys(query, node.keySet)
  }

  def fromKeys(query: KeysQuery, keys: Iterable[String]): KeysValue = KeysValue.apply(
    if (query == KeysQuery.FULL) keys
    else {
      val keyArray = {
        val buf = new FbArrayBuffer[String]() ++= keys
        buf sort Ordering.String
        buf.result()
      }

      val startIndex =
        // Example with sorted keys a, b, d: startAfter b is Found(1), giving start 2; startAfter c
        // is InsertionPoint(2), also giving start 2.
        query.startAfter.fold(0) { start => Searching.search(keyArray).search(start) match {
          case Searching.Found(idx) => idx + 1
          case Searching.InsertionPoint(idx) => idx
        }}

      val endIndex = query.limit match {
        case None => keyArray.size
        // Capped at the array size, so a large limit cannot overrun the slice.
        case Some(lim) => Math.min(startIndex + lim, keyArray.size)
      }

      keyArray.slice(startIndex, endIndex)
    }
  )
}
/**
  * Represents a set of key names, a leaf node, or the null node
  */
trait KeysValue
