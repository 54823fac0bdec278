package com.firebase.core.namespace.rules.data

import com.firebase.util.collections.path.{Path, PathHelpers, Priority, PriorityPath}
import com.firebase.util.collections.tree.LeafTree.Skeleton
import com.firebase.util.data._

/**
 * Data as it will look once a write has been applied.
 */
trait NewData extends Data {
  def newDataImmediateChild(childName: String): NewData

  def childrenWithNewData: Iterator[String]

  def relativeChangeAtPath(path: Path): SparseSnapshotTree
}

object NewData {
  
  /**
   * Creates and appropriately returns a `NewData` instance based off of what values we're given.
   * We must resolve all server values here instead of lazily to allow for children
   * to get accurately resolved and de-duplicated children.
   */
  def create(requestContext: RequestContext, nsAccess: NamespaceAccess, toWrite: SparseSnapshotTree)(implicit rctx: ReadContext): NewData = {
    assert(!toWrite.isEmpty, "We should short-circuit no-op deletes before creating a NewData object.")

    // Server values are resolved first so the priority and delete steps below see concrete values.
    val deferredResolved = ServerValuesResolver.resolveDeferredValueTree(requestContext, toWrite, nsAccess, ChangeTracker())
    // Runs before delete propagation so that a priority-only write turns its parent into a full
    // snapshot first.
    val priorityParentsResolved = resolvePriorityParents(nsAccess, deferredResolved)
    val toWriteNormalized = calcSparseTreeWithDeletesPropagated(nsAccess, priorityParentsResolved)

    // Normalizing can remove everything, for example deletes of data that is not stored.
    if (toWriteNormalized.isEmpty) {
      new NoOpNewData(Nil, nsAccess, None)
    } else toWriteNormalized.value match {
      case Left(snapshotNode) => new SnapshotNewData(snapshotNode, None)
      case Right(_) => new MergedNewData(Nil, nsAccess, toWriteNormalized, None)
    }
  }

  /**
   * Creates a `NewData` instance but lazily resolves certain important values.
   */
  def createLazily(requestContext: RequestContext, nsAccess: NamespaceAccess, toWrite: SparseSnapshotTree)
                  (implicit rctx: ReadContext): NewData = {
    assert(!toWrite.isEmpty, "We should short-circuit no-op deletes before creating a NewData object.")
    new LazyNewData(requestContext, nsAccess, toWrite)
  }

  /**
   * Given a root path and a sparse snapshot tree representing all writes happening at and below
   * rootPath, returns a sparse snapshot tree that can be applied at rootPath to update the existing
   * data, containing only the diffs against what is currently stored.
   */
  def relativeChangeAtPath(requestContext: RequestContext, nsAccess: NamespaceAccess, toWrite: SparseSnapshotTree, path: Path)
                          (implicit rctx: ReadContext): SparseSnapshotTree = {
    // Drops writes outside path, then pushDown re-roots the rest at path so create works from the
    // root.
    var trimmedWrite = toWrite.getSparseTreeForPath(path).getOrElse(SparseSnapshotTree.empty)
    trimmedWrite = trimmedWrite.pushDown(path)
    NewData.create(requestContext, nsAccess, trimmedWrite).relativeChangeAtPath(path)
  }

  /**
   * All `.priority` writes are resolved so the priority is applied to the parent as well, using the
   * parent's current data. Writes already set below that parent are laid back over it.
   */
  private def resolvePriorityParents(nsAccess: NamespaceAccess, existing: SparseSnapshotTree)
                                    (implicit rctx: ReadContext): SparseSnapshotTree = {
    var priorityParentsResolved = SparseSnapshotTree.empty

    existing.foreach((path, snap) => {
      if (!path.isPriorityPath) {
        priorityParentsResolved = priorityParentsResolved.set(path, snap)
      } else {
        // Drops the .priority key, leaving the node that owns the priority.
        val parentPath = path.dropRight(1)
        // The parent's whole stored snapshot with the new priority replaces the parent.
        val updatedParent = nsAccess.readData(parentPath).set(PriorityPath, snap)
        priorityParentsResolved = priorityParentsResolved.getSparseTreeForPath(parentPath)
          .map { alreadySet =>
            // leafmost wins
            var overlaid = priorityParentsResolved.set(parentPath, updatedParent)
            // The parent snapshot above overwrote writes already set beneath it. pushDown turns
            // their paths back into absolute ones so they can be laid back on top.
            alreadySet.pushDown(parentPath).foreach((existingPath, existingSnap) => {
              overlaid = overlaid.set(existingPath, existingSnap)
            })
            overlaid
          }
          .getOrElse(priorityParentsResolved.set(parentPath, updatedParent))
      }
    })

    priorityParentsResolved
  }

  /**
   * If a user does the following write: ref.setValue({foo: null, 'foo/bar': {deep: null}}).
   * What do we do with extraneous write? The answer is to just ignore it.
   */
  def calcSparseTreeWithDeletesPropagated(nsAccess: NamespaceAccess, sparseTree: SparseSnapshotTree)
                                         (implicit rctx: ReadContext): SparseSnapshotTree = {
    propagateDeletes(nsAccess, sparseTree, Nil).getOrElse(SparseSnapshotTree.empty)
  }

  private def propagateDeletes(nsAccess: NamespaceAccess, sparseTree: SparseSnapshotTree, path: Path)
                              (implicit rctx: ReadContext): Option[SparseSnapshotTree] = {
    sparseTree.value match {
      case Left(snapshotNode) => {
        // Deleting a node that is not stored is dropped entirely.
        if (snapshotNode.isEmpty && nsAccess.readShallowData(path) == ShallowNull) {
          None
        } else {
          Some(sparseTree)
        }
      }
      case Right(childMap) =>
        // Children whose writes all vanished are left out.
        val propagated = for {
          (childName, childTree) <- childMap
          y <- propagateDeletes(nsAccess, childTree, path :+ childName)
        } yield (childName, y)

        if (propagated.isEmpty) {
          None
        } else if (propagated.exists { case (_, child) => !child.isEmpty && !child.isNullNode }) {
          // if any of the children have actual writes, then let's do it.
          Some(SparseSnapshotTree.fromChildren(propagated))
        } else if (nsAccess.hasDataBesides(path, Skeleton.fromChildren(childMap.keySet.map(str => fromStr(str)) + Priority))) {
          Some(SparseSnapshotTree.fromChildren(propagated))
        } else {
          // nothing else remains here, so delete the whole node
          Some(SparseSnapshotTree(SnapshotNullNode))
        }
    }
  }
}
