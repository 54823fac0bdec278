/*
 * Pairs a data snapshot with a sparse delta tree; minSize adds both byte counts.
 */
package com.firebase.util.triggers

import com.firebase.util.data.{DataSnapshotNode, SparseSnapshotTree}

case class FunctionData(data: DataSnapshotNode, delta: SparseSnapshotTree) {
  def minSize = data.byteCount + delta.byteCount
}
