/*
 * Shared base for increment nodes, which adds a numeric delta to the deferred kind and priority.
 */
package com.firebase.util.data

abstract class SnapshotIncrementValueNode(
    override val deferredValueType: String,
    val delta: Number,
    override val priority: Option[PriorityLeaf])
  extends SnapshotDeferredValueNode(deferredValueType, priority)
