/*
 * A KeysValue variant wrapping one SnapshotLeafNode, generic in its type T.
 */
package com.firebase.core.persistence.data

import com.firebase.util.data.SnapshotLeafNode

case class LeafNodeValue[T](node:SnapshotLeafNode[T]) extends KeysValue
