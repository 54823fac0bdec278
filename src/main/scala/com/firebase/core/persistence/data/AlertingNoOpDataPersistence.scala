/*
 * Stands in for a namespace's data storage when no data should ever be touched. It implements both
 * DataPersistenceLayer and OnDisconnectPersistence in one object, so onDisconnectPersistence hands
 * back the same instance. Calls that read, write or query data, on-disconnect records, cache
 * settings or log state throw through throwError, carrying errorMsg. Gauge, cache clearing,
 * compaction, stop and actor lifecycle calls do nothing, and the cache counters report zero.
 * Inherited trait methods that route to readTree, such as readData, hasDataBesides, readQuerySet
 * and queryTree, therefore throw as well, while the trait's reset reaches only the empty
 * clearCache.
 */
package com.firebase.core.persistence.data

import com.firebase.core.namespace.rules.util.IndexTree
import com.firebase.core.persistence.{OnDisconnectOperation, backend}
import com.firebase.core.persistence.backend.fbkv.{MembershipChange, MembershipChangeError, TermInfo}
import com.firebase.core.security.Credentials
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.collections.tree.LeafTree.Skeleton.Sentinel
import com.firebase.util.data.{DataSnapshotNode, KeysQuery, ReadContext, ShallowData, SparseSnapshotTree}
import com.firebase.util.result.Result
import com.firebase.util.triggers.FunctionPayload

import scala.concurrent.Future

/**
  * A persistence layer that holds no data; calls that would read or write data fail with errorMsg.
  */
case class AlertingNoOpDataPersistence(errorMsg: String = s"Unexpected call to ${getClass.getName}") extends DataPersistenceLayer with OnDisconnectPersistence {

  /**
   * The type parameter lets this one helper fill any return type, since the throw never returns a
   * value; the message reads "Error running <methodName>: <errorMsg>", so the exception shows
   * which entry point was called.
   */
  private def throwError[T](methodName: String): T = throw new RuntimeException(s"Error running $methodName: $errorMsg")

  override def registerGauges(): Unit = {}
  override def removeGauges(): Unit = {}

  /**
   * Returning this sends every on-disconnect call to the same stubs further down.
   */
  override def onDisconnectPersistence: OnDisconnectPersistence = this

  /**
   * A read hint produces no result, so it is dropped rather than failing, unlike readTree.
   */
  override def readHint(locations: LeafTree[Sentinel], settings: QuerySettings): Unit = {}

  override def readTree(path: Path, settings: QuerySettings): DataSnapshotNode = throwError("readTree")

  override def setIndexTree(indexTree: IndexTree): Unit = throwError("setIndexTree")

  def hasChildrenBesides(path: Path, excludedChildren: Set[String]): Boolean = throwError("hasChildrenBesides")

  override def childrenBesides(path: Path, excludedChildren: Set[String])(implicit rctx: ReadContext): Set[String] = throwError("childrenBesides")

  override def wipeOutStorage(): Unit = throwError("wipeOutStorage")

  /**
   * The cache counters report zero instead of throwing, matching a cache that holds nothing;
   * nodesCachedCount is a fixed val.
   */
  override def bytesCachedCount: Long = 0

  override def setMaxDocBytesLimit(newMax: Long): Unit = throwError("setMaxDocBytesLimit")

  override val nodesCachedCount: Long = 0

  override def writeTree(path: Path, data: DataSnapshotNode): Int = throwError("writeTree")

  override def writeSparseTree(tree: SparseSnapshotTree, functionPayloads: Iterable[FunctionPayload], writeEvenIfNoChange: Boolean, querySettings: QuerySettings): Int = throwError("writeSparseTree")

  /**
   * Because clearCache does nothing, the trait's reset, which only calls clearCache, does nothing
   * too.
   */
  override def clearCache(): Unit = {}

  override def readShallowData(path: Path)(implicit rctx: ReadContext): ShallowData = throwError("readShallowData")

  override def readKeys(path: Path, query: KeysQuery, settings: QuerySettings): KeysValue = throwError("readKeys")

  /**
   * These Future-returning on-disconnect calls throw synchronously instead of returning a failed
   * Future, so the exception surfaces at the call site, not in a callback.
   */
  override def update(id: String, prev: SparseSnapshotTree, pendingWrite: SparseSnapshotTree): Future[_] = throwError("update")

  override def insert(id: String, credential: Credentials, pendingWrite: SparseSnapshotTree): Future[_] = throwError("insert")

  override def clear(id: String): Future[_] = throwError("clear")

  override def updateCredential(id: String, credential: Credentials): Future[_] = throwError("updateCredential")

  override def readAll(nowInSeconds: Long, sessionTimeoutSeconds: Long): scala.Iterable[(SparseSnapshotTree, Credentials)] = throwError("readAll")

  def copyTo(other: OnDisconnectPersistence): Unit = throwError("copyTo")

  override def performOnDisconnectOperations(ops: Iterable[OnDisconnectOperation]): Future[_] = throwError("performOnDisconnectOperations")

  override def clearAwait(id: String): Unit = throwError("clearAwait")

  override def clearAll(): Unit = {}

  override def setCacheTargetSize(newSize: Option[Long]): Option[Long] = throwError("setCacheTargetSize")

  override def cacheDebug: Boolean = throwError(s"cacheDebug")

  override def cacheDebug_=(debug: Boolean): Unit = throwError("cacheDebug_")

  override def cache: LeafTree[DataSnapshotNode] = throwError("cache")

  /**
   * Compaction, garbage collection, blacklist clearing, layout repair and stop are all accepted
   * silently.
   */
  override def doDataCompaction(): Unit = {}

  override def doGarbageCollection(): Unit = {}

  override def clearBlacklist(): Unit = {}

  override def repairLayoutCorruption(path: Path): Unit = {}

  override def stop(): Unit = {}

  /**
   * Commit log, oplog and membership calls have no result to give here, so they throw.
   */
  override def latestCommittedId: backend.fbkv.LogId = throwError("latestComittedId")

  override def fbkvState: Future[String] = throwError("fbkvState")

  override def disableOplogTruncation(duration: Long, id: Long): Option[Long] = throwError("disableOplogTruncation")

  override def changeMembership(membershipChange: MembershipChange): Future[Result[MembershipChangeError, TermInfo]] = throwError("changeMembership")

  /**
   * Shutting down or resetting the actor is a no-op.
   */
  override def shutdownFbkvActor(): Unit = {}

  override def resetFbkvActor(): Unit = {}

  override def writeCheckpoint(): CheckpointId = throwError("CheckpointId")
}
