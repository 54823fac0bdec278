/*
 * Result and view-change records that this namespace package passes back from listen, unlisten and
 * put operations. The sealed traits keep all their cases in this file, so the compiler can warn
 * when a match over them leaves a case out.
 */
package com.firebase.core.namespace

import com.firebase.core.namespace.view.{ViewSpec, FallbackListener, Listener, ListenMap}
import com.firebase.util.data.{SparseSnapshotTree, DataSnapshotNode}
import com.firebase.util.triggers.FunctionPayload
import com.firebase.util.collections.tree.Tree

sealed trait ListenResult
case class IndexedInitialData(data: DataSnapshotNode, listener: Listener) extends ListenResult
case class UnIndexedInitialData(data: DataSnapshotNode, fallbackListener: FallbackListener) extends ListenResult

sealed trait UnListenResult
case class ViewNeedsRemove(viewSpec: ViewSpec) extends UnListenResult
case object DoNotRemoveView extends UnListenResult

/**
 * Holds the same changed data, cost and optional existing data as PutSuccess, but no function
 * payloads or payload byte count.
 */
case class PrePutSuccess(changedData: SparseSnapshotTree, cost: Int, maybeExistingData: Option[SparseSnapshotTree])
case class PutSuccess(changedData: SparseSnapshotTree, cost: Int, functionPayloads: List[FunctionPayload], payloadBytes: Long, maybeExistingData: Option[SparseSnapshotTree])


/**
 * Pairs a new listen tree with the views to drop and the views to add. The views to add hold no
 * snapshot data.
 */
private case class IndexedListenerResult(newListenTree: Tree[ListenMap],
                                         toRemove: Set[ViewSpec],
                                         toAdd: Set[PartialAddViewChange])

private [namespace] sealed trait ViewChange

private [namespace] case class RemoveViewsChange(viewSpecs: Set[ViewSpec]) extends ViewChange

// Because the type is Set[_ <: Listener], a set of any Listener subtype fits here.
private [namespace] case class AddViewChange(viewSpec: ViewSpec, data: DataSnapshotNode, listeners: Set[_ <: Listener]) extends ViewChange

private case class PartialAddViewChange(view: ViewSpec, listeners: Set[_ <: Listener])

/**
 * A List keeps the changes in the order given.
 */
case class IndexedViewChanges(changes: List[ViewChange])
