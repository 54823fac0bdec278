/*
 * Keeps the whole database as one DataSnapshotNode in a mutable field, and every write, delete,
 * reset or wipe replaces that field with a new root. Reads take the subtree at the requested path
 * from that root. A swappable IndexTree shapes what readTree returns. On-disconnect entries live
 * in a DummyOnDisconnectPersistence that reset clears. The cache, metrics and compaction hooks do
 * nothing, checkpoint and log calls throw, and the only size limit is enforced in
 * doGarbageCollection.
 */
package com.firebase.core.persistence.backend.dummy

import com.firebase.core.namespace.rules.util.IndexTree
import com.firebase.core.persistence.backend.fbkv.{LogId, MembershipChange, MembershipChangeError, MembershipChangeErrors, TermInfo}
import com.firebase.core.persistence.CacheSizeExceededException
import com.firebase.core.persistence.data.{CheckpointId, DataPersistenceLayer, KeysValue, OnDisconnectPersistence, QuerySettings}
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.tree.{LeafTree, Tree}
import com.firebase.util.collections.tree.LeafTree.Skeleton
import com.firebase.util.data._
import com.firebase.util.logging.Logging
import com.firebase.util.result.{Error, Result}
import com.firebase.util.triggers.FunctionPayload

import scala.concurrent.Future
/**
  * DummyDataPersistenceLayer
  * <p>
  * A basic in memory persistence layer with limited and possibly inefficient functionality
  */
class DummyDataPersistenceLayer(var maxCacheSize: Option[Long] = None) extends DataPersistenceLayer with Logging {
  /**
    * Register any gauges for this persistence layer with our metrics framework
    */
  override def registerGauges(): Unit = ()

  /**
    * Remove all of our gauges
    */
  override def removeGauges(): Unit = ()

  /**
   * Clears data and on-disconnect entries but keeps the current indexTree, unlike wipeOutStorage,
   * which rebuilds an empty index.
   */
  override def reset(): Unit = {
    disconnectPersistence.clearAll()
    underlying = DataSnapshotNode.EMPTY
  }

  /**
    * A dummy OnDisconnectPersistence
    */
  private val disconnectPersistence = new DummyOnDisconnectPersistence
  override def onDisconnectPersistence: OnDisconnectPersistence = disconnectPersistence

  /**
    * An in memory variable for storing things, instead of an efficient on disk data structure
    */
  private var underlying: DataSnapshotNode = DataSnapshotNode.EMPTY

  /**
    * An in memory IndexTree
    */
  private var indexTree: IndexTree = new IndexTree(Tree.empty(CanSizeIndexSet))
  override def setIndexTree(newIndexTree: IndexTree): Unit = indexTree = newIndexTree

  override def cache: LeafTree[DataSnapshotNode] = LeafTree.empty
  override def childrenBesides(path: Path, excludedChildren: Set[String])(implicit rctx: ReadContext) =
    // Collects only the immediate child keys of the node at path, dropping any listed in
    // excludedChildren; the implicit read context is not used.
    underlying.get(path).childIterator map (_._1) filter (!excludedChildren.contains(_)) toSet

  def hasChildrenBesides(path: Path, excludedChildren: Set[String]): Boolean =
    childrenBesides(path, excludedChildren)(ReadContext.TODO()).nonEmpty

  override def readTree(path: Path, settings: QuerySettings): DataSnapshotNode =
    // The raw subtree goes through indexTree with the same path and an empty list; settings are
    // ignored.
    indexTree.indexSnapAtPath(path, Nil, underlying.get(path))
  override def readKeys(path: Path, query: KeysQuery, settings: QuerySettings): KeysValue =
    KeysValue.fromSnap(query, underlying.get(path))
  override def readShallowData(path: Path)(implicit rctx: ReadContext): ShallowData = ShallowData(underlying.get(path))

  override def writeTree(path: Path, data: DataSnapshotNode): Int = {
    // Rebinds underlying to the result of set, so later reads see the new root; the count returned
    // is 1 whatever the size of data.
    underlying = underlying.set(path, data)
    1
  }

  override def writeSparseTree(tree: SparseSnapshotTree,
                               functionPayloads: Iterable[FunctionPayload],
                               writeEvenIfNoChange: Boolean = false,
                               querySettings: QuerySettings): Int = {
    // Applies the whole sparse tree in one update; payloads, writeEvenIfNoChange and querySettings
    // are ignored.
    underlying = underlying.sparseUpdate(tree)
    1
  }
  def deleteTree(path: Path): Boolean = {
    // Deletion writes SnapshotNullNode at path and reports true even if nothing was stored there.
    underlying = underlying.set(path, SnapshotNullNode)
    true
  }
  override def repairLayoutCorruption(path: Path): Unit = ()

  override def wipeOutStorage(): Unit = {
    underlying = DataSnapshotNode.EMPTY
    indexTree = new IndexTree(Tree.empty(CanSizeIndexSet))
  }

  override def clearCache(): Unit = ()

  override def doDataCompaction(): Unit = ()
  override def doGarbageCollection(): Unit = {
    // The limit applies to the whole stored snapshot: a limit of 1000 with memorySize 1200 throws,
    // an equal size passes, and None never throws.
    if (maxCacheSize.exists(_ < bytesCachedCount)) {
      throw new CacheSizeExceededException();
    }
  }

  /**
   * Returns the previous limit so a caller can restore it later.
   */
  override def setCacheTargetSize(newSize: Option[Long]): Option[Long] = {
    val original = maxCacheSize
    maxCacheSize = newSize
    original
  }

  override def cacheDebug_=(debug: Boolean): Unit = ()
  override def cacheDebug: Boolean = false
  override def nodesCachedCount: Long = 0
  /**
   * Reports the memory size of all stored data, the same figure doGarbageCollection checks against
   * maxCacheSize.
   */
  override def bytesCachedCount: Long = underlying.memorySize

  override def latestCommittedId(): LogId = throw new Exception("Checkpoint not available for " + this.getClass.getName)
  /**
   * Throws at call time rather than returning a failed Future.
   */
  override def fbkvState(): Future[String] = throw new Exception("fbkv state not available for " + this.getClass.getName)
  override def changeMembership(membershipChange: MembershipChange): Future[Result[MembershipChangeError, TermInfo]] =
    // Returns the error inside a successful Future instead of throwing like the checkpoint calls.
    Future.successful(Error(MembershipChangeErrors.WrongPersistenceLayer))
  override def disableOplogTruncation(duration: Long, id: Long): Option[Long] = throw new Exception("Checkpoint not available for " + this.getClass.getName)

  override def setMaxDocBytesLimit(newMax: Long) = ()

  override def readHint(locations: Skeleton, settings: QuerySettings) = ()
  override def clearBlacklist() = ()

  override def stop() = ()
  override def shutdownFbkvActor(): Unit = ()
  override def resetFbkvActor(): Unit = ()

  override def writeCheckpoint(): CheckpointId = throw new Exception("Checkpoint not available for " + this.getClass.getName)
}
