/*
 * Replaces deferred server values in a sparse snapshot tree with concrete leaves. Server
 * timestamps become the request's timestamp in milliseconds, and long or double increments are
 * added to the value or priority currently stored at the same path, which is read through the
 * ShallowDataReader. Control runs from resolveDeferredValueTree through resolveSparseTree and
 * resolveDataSnapshotNode to resolveLeaf, and children nodes are walked leaf by leaf. Whenever a
 * server value is replaced, the shared ChangeTracker's changed flag is set to true. A node is
 * rebuilt through set only when resolution returned a different instance.
 */
package com.firebase.util.data

import com.google.common.base.Suppliers

/**
 * Server values occur as a leaf or as the priority of a leaf.
 */
final class ServerValuesResolver

object ServerValuesResolver {

  trait ShallowDataReader {
    def readShallowData(path: List[String])(implicit rctx : ReadContext): ShallowData
  }

  def resolveDeferredValueTree(requestContext: RequestContext, tree: SparseSnapshotTree,
                               shallowReader: ShallowDataReader, changeTracker: ChangeTracker)
                              (implicit rctx: ReadContext) : SparseSnapshotTree = {

    // The tracker is passed explicitly into the implicit parameter list, so every nested resolver
    // marks the same tracker.
    resolveSparseTree(tree, requestContext, shallowReader)(changeTracker, rctx)
  }

  private def resolveDataSnapshotNode(path: List[String], data: DataSnapshotNode, requestContext: RequestContext,
                                      shallowReader: ShallowDataReader)
                                     (implicit tracker: ChangeTracker,
                                      rctx: ReadContext): DataSnapshotNode = data match {

    case childrenNode: SnapshotChildrenNode => resolveChildrenNode(path, childrenNode, requestContext, shallowReader)
    case leaf: SnapshotLeafNode[_] => resolveLeaf(path, leaf, requestContext, shallowReader)
    case SnapshotNullNode => SnapshotNullNode
  }

  private def resolveChildrenNode(path: List[String], childrenNode: SnapshotChildrenNode,
                                  requestContext: RequestContext, shallowReader: ShallowDataReader)
                                 (implicit tracker: ChangeTracker,
                                  rctx: ReadContext): DataSnapshotNode = {
    // Starts as the original node and is replaced by each set call, so resolved leaves build up
    // one after another.
    var resolved: DataSnapshotNode = childrenNode

    childrenNode.foreachLeaf { (nestedPath, leaf) =>
      // The stored value is looked up at the full path, which is the prefix path plus the leaf's
      // path inside this node, while set below uses only the nested path.
      val newNode = resolveLeaf(path ::: nestedPath, leaf, requestContext, shallowReader)
      // The comparison is by reference, so the node is only rebuilt when resolveLeaf hands back a
      // new instance.
      if (newNode ne leaf) {
        resolved = resolved.set(nestedPath, newNode)
      }
    }

    resolved
  }

  private def resolveLeaf(path: List[String], leafNode: SnapshotLeafNode[_], requestContext: RequestContext, shallowReader: ShallowDataReader)
                         (implicit tracker: ChangeTracker,
                          rctx: ReadContext): SnapshotLeafNode[_] = {

    // The stored leaf is read at most once, and only when needed
    val currentLeaf = Suppliers.memoize[Option[SnapshotLeafNode[_]]](() => shallowToLeaf(path, shallowReader))

    val newPriority: Option[PriorityLeaf] = leafNode.priority match {
      case Some(_: SnapshotServerTimestampValueNode) =>
        tracker.changed = true
        // Every timestamp in one call uses the same requestContext, so all server timestamps in
        // one request resolve to the same millisecond value.
        PriorityLeaf(SnapshotLeafNode(requestContext.timestampMs, leafType = SnapshotLeafNode.LongLeaf))

      case Some(p: SnapshotIncrementLongNode) =>
        tracker.changed = true
        // The increment applies to the stored priority, not the stored value; a missing leaf or
        // priority gives None, and the increment then starts from its delta.
        val currentPriority = currentLeaf.get().flatMap(_.priority).map(_.asLeafNode)
        PriorityLeaf(resolveIncrementLong(currentPriority, p, requestContext, shallowReader))

      case Some(p: SnapshotIncrementDoubleNode) =>
        tracker.changed = true
        val currentPriority = currentLeaf.get().flatMap(_.priority).map(_.asLeafNode)
        PriorityLeaf(resolveIncrementDouble(currentPriority, p, requestContext, shallowReader))

      case _ => leafNode.priority
    }

    val newLeaf: SnapshotLeafNode[_] = leafNode match {
      case _: SnapshotServerTimestampValueNode =>
        tracker.changed = true
        SnapshotLeafNode(requestContext.timestampMs, leafType = SnapshotLeafNode.LongLeaf)

      case incr: SnapshotIncrementLongNode =>
        tracker.changed = true
        resolveIncrementLong(currentLeaf.get(), incr, requestContext, shallowReader)

      case incr: SnapshotIncrementDoubleNode =>
        tracker.changed = true
        resolveIncrementDouble(currentLeaf.get(), incr, requestContext, shallowReader)

      case _ => leafNode
    }

    // A priority that is not a server value is passed through unchanged; otherwise the resolved
    // priority replaces it on the resolved leaf.
    newLeaf.setPriority(newPriority)
  }

  @inline private def shallowToLeaf(path: List[String], shallowReader: ShallowDataReader)
                           (implicit rctx: ReadContext): Option[SnapshotLeafNode[_]] = shallowReader.readShallowData(path) match {
    case ShallowLeaf(l: SnapshotLeafNode[_]) => Some(l)
    case _ => None
  }

  private def resolveIncrementLong(existing: Option[SnapshotLeafNode[_]],
                                   incr: SnapshotIncrementLongNode,
                                   requestContext: RequestContext,
                                   shallowReader: ShallowDataReader)
                                  (implicit tracker: ChangeTracker): SnapshotLeafNode[_] = {
    import com.google.common.math.LongMath

    import scala.util.Try

    existing match {
      case Some(node: SnapshotLongNode) =>
        // Guava's checkedAdd throws on long overflow, and Try turns that into a double sum
        // instead; for example, Long.MaxValue plus 1 yields a double leaf of about
        // 9.223372036854776E18.
        Try(SnapshotLeafNode(LongMath.checkedAdd(node.value, incr.delta), leafType = SnapshotLeafNode.LongLeaf))
          .getOrElse(SnapshotLeafNode(node.value.toDouble + incr.delta.toDouble, leafType = SnapshotLeafNode.DoubleLeaf))

      case Some(node: SnapshotDoubleNode) =>
        SnapshotLeafNode(safeAddDouble(node.value, incr.delta.toDouble), leafType = SnapshotLeafNode.DoubleLeaf)

      case _ =>
        // A missing or non-numeric stored value counts as absent, so incrementing by 5 gives a
        // long leaf of 5.
        SnapshotLeafNode(incr.delta.toLong, leafType = SnapshotLeafNode.LongLeaf)
    }
  }

  private def resolveIncrementDouble(existing: Option[SnapshotLeafNode[_]],
                                     incr: SnapshotIncrementDoubleNode,
                                     requestContext: RequestContext,
                                     shallowReader: ShallowDataReader)
                                    (implicit tracker: ChangeTracker): SnapshotLeafNode[_] = existing match {


    case Some(node: SnapshotLongNode) =>
      // Adding a double delta to a long value always produces a double leaf; for example, 3 plus
      // 0.5 gives 3.5.
      SnapshotLeafNode(safeAddDouble(node.value.toDouble, incr.delta), leafType = SnapshotLeafNode.DoubleLeaf)

    case Some(node: SnapshotDoubleNode) =>
      SnapshotLeafNode(safeAddDouble(node.value, incr.delta), leafType = SnapshotLeafNode.DoubleLeaf)

    case _ =>
      // With nothing numeric stored, the result is the delta itself as a double.
      SnapshotLeafNode(safeAddDouble(0.0, incr.delta), leafType = SnapshotLeafNode.DoubleLeaf)
  }

  private def safeAddDouble(left: Double, right: Double): Double = {
    // For example, 1.7e308 plus 1.7e308 overflows to infinity, and the clamps below turn it into
    // Double.MaxValue.
    var sum: Double = left + right

    // Clamp to the finite range, so an overflow gives Double.MaxValue/Double.MinValue
    // rather than infinity
    sum = Math.max(sum, Double.MinValue)
    sum = Math.min(sum, java.lang.Double.MAX_VALUE)

    sum
  }

  private def resolveSparseTree(tree: SparseSnapshotTree, requestContext: RequestContext,
                                shallowReader: ShallowDataReader)
                               (implicit tracker: ChangeTracker,
                                rctx: ReadContext): SparseSnapshotTree = {
    var resolved: SparseSnapshotTree = tree

    // Each top-level entry of the sparse tree is resolved on its own path, and the tree is rebuilt
    // only for entries whose node changed.
    tree.foreach { (path, snap) =>
      val newSnap = resolveDataSnapshotNode(path, snap, requestContext, shallowReader)
      if (newSnap ne snap) resolved = resolved.set(path, newSnap)
    }

    resolved
  }
}
