/*
 * Declares a check against namespace stats and a data snapshot that returns a SideEffect able to
 * carry a PreconditionFailed.
 */
package com.firebase.core.namespace

import com.firebase.core.stats.NamespaceStats
import com.firebase.util.data.DataSnapshotNode
import com.firebase.util.result.SideEffect

trait Precondition {
  def verify(stats: NamespaceStats, data: DataSnapshotNode): SideEffect[PreconditionFailed]
}
