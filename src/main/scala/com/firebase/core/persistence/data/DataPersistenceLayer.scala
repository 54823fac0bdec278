package com.firebase.core.persistence.data

import com.firebase.core.namespace.rules.data.NamespaceAccess
import com.firebase.core.namespace.rules.util.IndexTree
import com.firebase.core.persistence.backend.fbkv.{LogId, MembershipChange, MembershipChangeError, TermInfo}
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.collections.tree.LeafTree.Skeleton.Sentinel
import com.firebase.util.data.{DataSnapshotNode, KeysQuery, Query, ReadContext, SparseSnapshotTree}
import com.firebase.util.result.Result
import com.firebase.util.triggers.FunctionPayload

import scala.concurrent.Future

/**
  * A layer responsible for managing access to underlying Firebase data storage for a Namespace.
  */
trait DataPersistenceLayer extends NamespaceAccess with Stoppable {

  /**
   * Backing field for debug and debug_=; starts false and is kept per instance, separate from
   * cacheDebug.
   */
  private var _debug = false

  /**
   * Paired with removeGauges; implementations may have nothing to register.
   */
  def registerGauges(): Unit
  def removeGauges(): Unit

  /** Returns an instance of OnDisconnectPersistence */
  def onDisconnectPersistence: OnDisconnectPersistence

  /**
    * Sets the index tree, representing which paths are indexed
    * at which queries
    *
    * @param indexTree Tree of indexes
    */
  def setIndexTree(indexTree: IndexTree)

  def cache: LeafTree[DataSnapshotNode]

  /**
   * Returns nothing, so it can only prepare for later reads; callers must still call readTree for
   * the data.
   */
  def readHint(locations: LeafTree[Sentinel], settings: QuerySettings)

  /**
    * Returns all children and values for all nodes at @param[path]
    *
    * Subclasses should override [[readTree]] instead of this method. This exists
    * for DataPersistenceLayer -> NamespaceAccess type coupling
    *
    * @param path path
    * @return Root node
    */
  override def readData(path: Path)(implicit rctx: ReadContext): DataSnapshotNode = readTree(path, QuerySettings.DEFAULT)

  /**
   * The names of the children at path, leaving out excludedChildren.
   */
  def childrenBesides(path: Path, excludedChildren: Set[String])(implicit rctx: ReadContext): Set[String]

  override def hasDataBesides(path: Path, excluded: LeafTree[Sentinel])(implicit rctx: ReadContext): Boolean =
    readTree(path, QuerySettings.DEFAULT).hasDataBesides(excluded)

  /**
    * Returns all children and values for all nodes at @param[path]
    *
    * @param path path
    * @return Root node
    */
  def readTree(path: Path, settings: QuerySettings): DataSnapshotNode

  /**
    * This is just like readTree, but gives us a hint that we'll be querying
    * the children of path immediately afterwards.
    *
    * @param readPath The location to read children of
    * @param qSet     The queries we will be about to run
    * @return Root node
    */
  def readQuerySet(readPath: Path,
                   qSet: Iterable[Query[_]],
                   changedChildren: Iterable[String],
                   settings: QuerySettings): DataSnapshotNode = {
    // The default ignores qSet and changedChildren and does a full readTree, so overrides may use
    // them only as hints and must return the same tree.
    readTree(readPath, settings)
  }

  /**
    * This is like readTree, but gives us a hint that we're about to read the given path with the given query.
    *
    * @param path  The location to read children of
    * @param query The query to run at this location
    * @return  Root node
    */
  def queryTree(path: Path, query: Query[_], settings: QuerySettings): DataSnapshotNode = readTree(path, settings)

  /**
    * Read a set of keys (child names) of the node at @param[path].
    *
    * @param path path
    * @return KeysValue object containing the keys at this path
    */
  def readKeys(path: Path, query: KeysQuery, settings: QuerySettings): KeysValue

  /**
    * Writes the value for a node at a particular path - ie: (a,b,c) -> value
    *
    * @param path path
    * @param data Data to write at path
    */
  def writeTree(path: Path, data: DataSnapshotNode): Int

  /**
    * Writes a SparseSnapshotTree, with a given writeEvenIfNoChange
    */
  def writeSparseTree(tree: SparseSnapshotTree,
                      functionPayloads: Iterable[FunctionPayload],
                      writeEvenIfNoChange: Boolean,
                      querySettings: QuerySettings): Int

  /**
   * Unlike clearCache, this targets stored data, not just cached copies.
   */
  def wipeOutStorage(): Unit

  def clearCache(): Unit

  /**
   * By default reset only drops the cache; stored data is untouched.
   */
  def reset(): Unit = clearCache()

  def clearBlacklist(): Unit

  def doDataCompaction(): Unit

  def doGarbageCollection(): Unit

  def repairLayoutCorruption(path: Path): Unit

  def setCacheTargetSize(newSize: Option[Long]): Option[Long]

  /**
    * The debug state
    */
  def debug: Boolean = _debug

  /**
    * Sets the debug state
    */
  def debug_=(debug: Boolean): Unit = {
    _debug = debug
  }

  /**
   * Separate from debug; implementations keep their own state for it.
   */
  def cacheDebug_=(debug: Boolean)
  def cacheDebug: Boolean

  /**
   * Both are read as metrics, so implementations should answer cheaply and not throw; the no-op
   * layer returns zero.
   */
  def nodesCachedCount: Long
  def bytesCachedCount: Long

  def setMaxDocBytesLimit(newMax: Long): Unit

  def writeCheckpoint(): CheckpointId

  def latestCommittedId(): LogId

  def fbkvState(): Future[String]

  def disableOplogTruncation(duration: Long, id: Long): Option[Long]

  def shutdownFbkvActor(): Unit
  def resetFbkvActor(): Unit

  /**
   * Failures arrive inside the Future as a MembershipChangeError rather than as a failed Future
   * when the call itself succeeds.
   */
  def changeMembership(membershipChange: MembershipChange): Future[Result[MembershipChangeError, TermInfo]]
}
