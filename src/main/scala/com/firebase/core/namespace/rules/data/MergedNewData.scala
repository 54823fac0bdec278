/*
 * Models data at a path as it will look after a write whose pending change is a sparse tree of
 * child writes rather than one whole snapshot. Children with no pending write fall back to
 * CurrentData read from the namespace. Written children become SnapshotNewData, NoOpNewData or a
 * nested MergedNewData, so walking down the tree keeps choosing the narrowest model. Priority
 * comes from stored data, and relativeChangeAtPath diffs the pending writes against what is
 * stored.
 */
package com.firebase.core.namespace.rules.data

import com.firebase.util.collections.path.{Path, Priority}
import com.firebase.util.data.{ObjectSentinel, ReadContext, DataSnapshotNode, SparseSnapshotTree}

class MergedNewData(
    backwardsPath: Path,
    nsAccess: NamespaceAccess,
    writeData: SparseSnapshotTree,
    val parent: Option[Data])
                   (implicit rctx: ReadContext)
  extends NewData {

  // A whole-snapshot write (a Left value) is modelled by SnapshotNewData, so this class accepts
  // only child maps.
  assert(writeData.value.isRight, "This should be a SnapshotNewData instead of MergedNewData.")
  // An empty write tree is modelled by NoOpNewData instead.
  assert(!writeData.isEmpty, "This should be a NoOpNewData instead of MergedNewData.")

  /**
   * Paths are kept leaf-first so that each child can prepend its name cheaply; for example, a
   * backwardsPath of List("b", "a") gives List("a", "b").
   */
  lazy val path: List[String] = backwardsPath.reverse

  override def immediateChild(childName: String): Data = {
    writeData.getSparseTreeChild(childName) match {
      case Some(sparseTree) => childForChildWrite(childName, sparseTree)
      case None => new CurrentData(childName :: backwardsPath, nsAccess, NoOpReadTracker, Some(this))
    }
  }

  def newDataImmediateChild(childName: String): NewData = {
    val childSparseTreeOpt = writeData.getSparseTreeChild(childName)
    // A child with no pending write gets an empty tree, so the caller still receives a NewData
    // rather than CurrentData.
    childForChildWrite(childName, childSparseTreeOpt.getOrElse(SparseSnapshotTree.empty))
  }

  override private[data] def calcValue(): Any = ObjectSentinel

  override def calcPriority(): DataSnapshotNode = nsAccess.readData(path :+ Priority)

  def childrenWithNewData: Iterator[String] = writeData.sparseChildrenNamesIterator

  def relativeChangeAtPath(relativePath: Path): SparseSnapshotTree = {
    val relativeRoot = path ::: relativePath
    var builder = SparseSnapshotTree.empty
    // Walks each written snapshot under relativePath, reads the stored data at the same absolute
    // path, and keeps only the entries that minimalDiff reports as changed.
    for (snap <- writeData.getSparseTreeForPath(relativePath).getOrElse(SparseSnapshotTree.empty).iterator) {
      val subPath = snap.path
      val newData = snap.snap
      val oldData = nsAccess.readData(relativeRoot ::: subPath)
      for (diff <- DataSnapshotNode.minimalDiff(oldData, newData); inner <- diff.iterator(subPath)) {
        builder = builder.set(inner.path, inner.snap)
      }
    }
    builder
  }

  /**
   * A Left value replaces the child whole, an empty child map means nothing changes, and anything
   * else needs another merge level.
   */
  private def childForChildWrite(childName: String, childWriteData: SparseSnapshotTree) = {
    childWriteData.value match {
      case Left(snapshotNode) => new SnapshotNewData(snapshotNode, Some(this))
      case Right(_) =>
        if (childWriteData.isEmpty) {
          new NoOpNewData(childName :: backwardsPath, nsAccess, Some(this))
        } else {
          new MergedNewData(childName :: backwardsPath, nsAccess, childWriteData, Some(this))
        }
    }
  }
}
