/*
 * An in-memory document store that keeps every document as a leaf of one LeafTree in the mutable
 * `data` field; writes swap in an updated tree. Most read methods add one to `reads`, push (path,
 * snapshot) pairs into the caller's builder and return `builder.result`. Writes go through
 * replaceDocument, updateDocumentSubtree and performDocumentOperationsAwait, which count in
 * `writes`, while the clear methods trim the tree without counting. With assertionsEnabled, batch
 * operations check that no document sits above a target path, as a real store would.
 */
package com.firebase.core.persistence.backend.dummy

import com.firebase.core.persistence.data._
import com.firebase.core.persistence.{PurgeBeforeWriting, PurgeUnnecessary, DocumentOperation}
import com.firebase.util.collections.path._
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.collections.tree.LeafTree.{Leaf, Node, Parent, Skeleton}
import com.firebase.util.data.{DataSnapshotNode, PathedSnap, SnapshotLeafNode, KeysQuery, ReadContext}
import com.firebase.util.triggers.FunctionPayload

/**
 * Dummy document persistence.
 * Backed by a LeafTree, used for testing tree logic and also as an in-memory
 * document persistence layer.
 *
 * @param maxDocBytesLimit Maximum document size in bytes.
 */
class DummyPathDocumentPersistence(var maxDocBytesLimit: Long,
                                   // Assertions which make it more like a real document persistence system
                                   // Set to false if you want to test the dummy logic
                                   assertionsEnabled: Boolean = true)
  extends PathDocumentPersistence {

  // The data stored by this testing manager. It's just a LeafTree
  var data: LeafTree[DataSnapshotNode] = LeafTree.empty

  // Dummy persistence doesn't serialize, so every size is reported as 0
  val sizeEstimator: SnapshotSizeEstimator = new SnapshotSizeEstimator {
    def keySize(s: String): Int = 0
    def internalNodeSize: Int = 0
    def getLeafNodeSize(leaf: SnapshotLeafNode[_ <: DataSnapshotNode]): Int = 0
  }

  override def find[T](readPath: Path,
                       builder: DocumentResultBuilder[T],
                       settings: QuerySettings, rctx: ReadContext): T = {
    reads = reads + 1

    // A document at or above readPath wins and is returned whole. For example, with a document at
    // /a, reading /a/b yields (/a, doc). Only when there is none are all documents beneath
    // readPath listed.
    data.getRootMostLeaf(readPath) match {
      case Some((p, s)) => {
        builder += (p, s)
      }
      case None =>
        // Leaf paths come back relative to readPath, so they are prefixed to make them absolute.
        for ((subpath, docdata) <- data.getSubtree(readPath).leaves) {
          builder += (readPath ++ subpath, docdata)
        }
    }
    builder.result
  }

  def findSubtrees[T](parentPath: Path, paths: List[Path], builder: DocumentResultBuilder[T])(implicit settings: QuerySettings): T = {
    reads = reads + 1
    for (p <- paths) {
      // A path with nothing under it adds nothing, and a document above p is not looked up.
      for ((subpath, docdata) <- data.getSubtree(p).leaves)
        builder += (p ++ subpath, docdata)
    }
    builder.result
  }

  def findSortedPaths[T](readPath: Path, builder: PathResultBuilder[T])(implicit settings: QuerySettings, rctx: ReadContext): T = {
    // This goes through find, so it also counts one read; paths are ordered by their string form,
    // not segment by segment.
    val result: List[Path] = find(readPath, new BufferedResultBuilder, settings, rctx).map(_.path).toList.sortBy(_.toString)
    for (x <- result) builder += x
    builder.result
  }

  def readDocuments[T](parentPath: Path, readPaths: List[Path], builder: DocumentResultBuilder[T])(implicit settings: QuerySettings): T = {
    reads = reads + 1
    for (p <- readPaths) {
      // Each read path must hold a document exactly; `.get` throws NoSuchElementException
      // otherwise.
      builder += (p, data.getLeaf(p).get)
    }
    builder.result
  }

  def findShallow[T](locations: Skeleton, builder: DocumentResultBuilder[T])
                             (implicit settings: QuerySettings): T = {
    reads = reads + 1
    // Each skeleton leaf resolves only to the document at or above it; documents below that point
    // are not returned.
    for (path <- locations.leafPaths) {
      for ((docPath, snap) <- data.getRootMostLeaf(path)) {
        builder += (docPath, snap)
      }
    }
    builder.result
  }

  /**
   * Query for the existing children keys at a path. Start key exclusive.
   */
  def findKeys[T](readPath: Path, query: KeysQuery, builder: KeyResultBuilder[T])(implicit settings: QuerySettings): T = {
    // Keys are the first segment of each leaf path under readPath, with duplicates removed. For
    // example, leaves /r/a/x, /r/a/y and /r/b give keys a and b.
    val keys: Seq[String] = data.getSubtree(readPath).leafPaths.flatMap(path => readPath.relativePathTo(path).headOption).toSeq.distinct
    // dropWhile discards only the leading keys that are <= startAfter, so with keys a, b, c and
    // startAfter b, only c is kept; with no limit, every remaining key is taken.
    for (key <- keys.dropWhile(key => query.startAfter.exists(key <= _)).take(query.limit.getOrElse(keys.size))) {
      builder += key
    }
    builder.result
  }

  /**
   * Like [[find]], but for a single document.
   */
  def findSingle(path: Path)(implicit settings: QuerySettings): Option[PathedSnap] = {
    reads = reads + 1
    (data.getRootMostLeaf(path).orElse(data.getSubtree(path).pushDown(path).leaves.headOption)).map {
      case (docPath, docSnap) => new PathedSnap(docPath, docSnap)
    }
  }

  def findSparse[T](pathSet: Skeleton, builder: DocumentResultBuilder[T])
                            (implicit settings: QuerySettings): T = {
    reads = reads + 1

    // Walks the query skeleton and the data tree in step, yielding document paths relative to the
    // current nodes.
    def helper(findNode: Node[_], dataNode: Node[DataSnapshotNode]): Iterator[(Path, DataSnapshotNode)] = {
      dataNode match {
        case d: Leaf[DataSnapshotNode] =>
          // Reaching a data leaf means a document sits at or above the query point, so it is
          // returned whole.
          Iterator.single((Nil, d.value))
        case dataParent: Parent[DataSnapshotNode] =>
          findNode match {
            // The query ends here, so every document beneath this data node matches.
            case _: Leaf[_] => dataParent.leafIterator
            case findParent: Parent[_] =>
              for {
                (pathHead, dataChild) <- dataParent.children.iterator
                // Only branches present in both trees are followed.
                findChild <- findParent.children.get(pathHead).iterator
                (subpath, snap) <- helper(findChild, dataChild)
              } yield {
                (pathHead :: subpath, snap)
              }
          }
      }
    }

    (pathSet, data) match {
      case (LeafTree.Rooted(findNode), LeafTree.Rooted(dataNode)) =>
        for ((path, snap) <- helper(findNode, dataNode)) {
          builder += (path, snap)
        }
      // If either tree is empty, nothing is found.
      case _ =>
    }
    builder.result
  }

  def findPartial(readPath: Path,
                           fieldPath: Path,
                           keys: Option[Iterator[Path]] = None)
                          (implicit settings: QuerySettings): FindPartialResult =
  {
    //TODO implement
    Left(find(readPath, new BufferedResultBuilder, settings, ReadContext.TODO()))
  }

  def clearDocument(clearPath: Path) {
    // trim drops the node at the path together with everything under it, without counting a write.
    data = data.trim(clearPath)
  }

  def clearDocuments(docs: Iterable[Path]) {
    for (p <- docs) {
      data = data.trim(p)
    }
  }

  def wipeOutStorage() {
    // Trimming the empty path removes the root, leaving an empty tree.
    data = data.trim(Nil)
  }

  def replaceDocument(doc: PathedSnap) {
    writes = writes + 1
    blindlyWrite(doc)
  }

  /**
   * Writes without incrementing the write count
   */
  private[this] def blindlyWrite(doc: PathedSnap) {
    val PathedSnap(path, snap) = doc
    data = data.setLeaf(path, snap)
  }

  def updateDocumentSubtree(fullDoc: PathedSnap, relativePath: Path, newData: DataSnapshotNode) {
    writes = writes + 1
    // The whole fullDoc is stored at its own path, replacing the stored document.
    blindlyWrite(fullDoc)
  }

  def assertNoDocsAbove(path: Path) {
    for ((rootMostDocPath, _) <- data.getRootMostLeaf(path)) {
      // A document exactly at path passes; only an ancestor document fails.
      assert(rootMostDocPath == path, s"Expected no docs above ${path.toAbsolutePathString}, found document at ${rootMostDocPath.toAbsolutePathString}")
    }
  }

  def assertNoDocsAtOrAbove(path: Path) {
    // Any document found, even one exactly at path, throws.
    for ((rootMostDocPath, _) <- data.getRootMostLeaf(path)) {
      throw new AssertionError(s"Expected no docs at or above ${path.toAbsolutePathString}, found document at ${rootMostDocPath.toAbsolutePathString}")
    }
  }

  def performDocumentOperationsAwait(operations: LeafTree[DocumentOperation],
                                              functionPayloads: Iterable[FunctionPayload])
                                             (implicit settings: QuerySettings): DocumentOperationCost = {
    //TODO call transaction listeners...somehow?

    //TODO invoke trigger tree transformation!?

    var deletes, inserts, updates, blindDelete = 0
    // Operations apply in leaf order, each one seeing the tree already changed by the ones before
    // it.
    for ((path, op) <- operations.leaves) {
      op match {
        case DocumentOperation.Noop => //DO NOTHING
        case DocumentOperation.Purge =>
          if (assertionsEnabled) assertNoDocsAbove(path)
          // Every document in the purged subtree counts as one delete.
          deletes = deletes + data.getSubtree(path).leafCount
          // Counts purge operations, so that purging an empty subtree still records a write below.
          blindDelete = blindDelete + 1
          data = data.trim(path)
        case DocumentOperation.Overwrite(PurgeUnnecessary, newData) =>
          if (assertionsEnabled) {
            assertNoDocsAtOrAbove(path)
            // PurgeUnnecessary requires the subtree to be empty already, so setNode deletes
            // nothing.
            assert(data.getSubtree(path).isEmpty)
          }
          inserts = inserts + newData.leafCount
          data = data.setNode(path, newData)
        case DocumentOperation.Overwrite(PurgeBeforeWriting, newData) =>
          if (assertionsEnabled) assertNoDocsAbove(path)
          // setNode replaces the whole subtree, so every old document under path counts as a
          // delete.
          deletes = deletes + data.getSubtree(path).leafCount
          inserts = inserts + newData.leafCount
          data = data.setNode(path, newData)
        case DocumentOperation.Update(existingData, updateData) =>
          // The caller's view of the document must equal the stored one; setAll then merges the
          // update's leaves into it.
          if (assertionsEnabled) assert(data.getLeaf(path).contains(existingData))
          updates = updates + 1
          data = data.setLeaf(path, existingData.setAll(updateData.leaves))
      }
    }
    // A batch that changed anything costs exactly one write, while an all-Noop batch costs none.
    // For example, a purge of an empty path gives deletes 0 and blindDelete 1, so one write is
    // counted.
    if (deletes + inserts + updates + blindDelete > 0) writes = writes + 1
    DocumentOperationCost(numDeletes = deletes, numInserts = inserts, numUpdates = updates)
  }

  override def stop() {}

  private[persistence] def writeCheckpoint(): CheckpointId = ???
}
