/*
 * Keeps each client's pending on-disconnect writes as a sparse snapshot tree keyed by the
 * accessor's uuid, with that client's credentials alongside, and mirrors each change into an
 * OnDisconnectPersistence. Requests are turned into OnDisconnectOperation values built against the
 * currently saved tree. They are sent to persistence, and only when its future succeeds are they
 * applied to the in-memory maps by updateMap, which also keeps running byte and node totals. In a
 * persistOperations batch, each operation is built against the trees left by the earlier ones in
 * that batch. When a client disconnects, runOnDisconnect resolves and prunes its saved tree, hands
 * it to a callback, then clears it in persistence and in memory.
 */
package com.firebase.core.namespace

import com.firebase.core.namespace.OnDisconnectMap.{Add, Operation, Remove, UpdateCredentials}
import com.firebase.core.namespace.access.{NamespaceAccessor, PersistentNamespaceAccessor}
import com.firebase.core.persistence.OnDisconnectOperation
import com.firebase.core.persistence.OnDisconnectOperation.{OnDisconnectClear, OnDisconnectClearAll, OnDisconnectInsert, OnDisconnectUpdate}
import com.firebase.core.persistence.data.OnDisconnectPersistence
import com.firebase.core.security.Credentials
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.collections.path.Path
import com.firebase.util.data.{ChangeTracker, DataSnapshotNode, PathedSnap, ReadContext, RequestContext, SparseSnapshotTree}
import com.firebase.util.result._

import scala.collection.mutable
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.Try

trait OnDisconnectMap {

  def byteCount: Long

  def nodeCount: Long

  def clientCount: Int

  def isEmpty: Boolean

  def nonEmpty: Boolean

  def getSavedActions(nowInSeconds: Long, sessionTimeoutSeconds: Long): Iterable[(SparseSnapshotTree, Credentials)]

  def cancel(accessor: PersistentNamespaceAccessor, path: Path)(implicit ctx: ExecutionContext): Future[OperationResult]

  def add(accessor: PersistentNamespaceAccessor, path: Path, data: SparseSnapshotTree)
         (implicit ctx: ExecutionContext): Future[OperationResult]

  def add(accessor: PersistentNamespaceAccessor, path: Path, data: DataSnapshotNode)
         (implicit ctx: ExecutionContext): Future[OperationResult]

  def clearAll(): Unit

  /**
   * @return the result of f applied to the saved on-disconnect writes, or
   *         OperationDeferred if nothing is saved for this accessor.
   */
  def runOnDisconnect(accessor: PersistentNamespaceAccessor,
                      ctx: RequestContext)
                     (f: (SparseSnapshotTree) => OperationResult)
                     (implicit rctx: ReadContext): OperationResult

  def updateCredential(accessor: PersistentNamespaceAccessor)
                      (implicit ctx: ExecutionContext): Future[_]

  def persistOperations(ops: Seq[Operation])(implicit ctx: ExecutionContext): Future[Unit]

  /** Later operations go to newPersistence. */
  def setPersistence(newPersistence: OnDisconnectPersistence): Unit

  /** Writes every saved on-disconnect write into target, waiting until target has stored them. */
  def copyTo(target: OnDisconnectPersistence): SideEffect[VisibleOperationFailure]
}

object OnDisconnectMap {

  /**
   * Requests accepted by persistOperations; byteCount gives a size estimate for each request.
   */
  sealed trait Operation {
    def byteCount: Long
  }

  case class Add(accessor: PersistentNamespaceAccessor,
                 path: Path,
                 data: Either[DataSnapshotNode, SparseSnapshotTree]) extends Operation {

    /**
     * Left carries a single node to place at path, Right a sparse tree; either way the size is the
     * data's own byteCount.
     */
    override def byteCount: Long = data match {
      case Left(d) => d.byteCount
      case Right(d) => d.byteCount
    }
  }

  case class Remove(accessor: PersistentNamespaceAccessor,
                    path: Path) extends Operation {

    /**
     * A removal carries no data, so it counts as zero bytes.
     */
    override def byteCount: Long = 0
  }

  case class UpdateCredentials(accessor: PersistentNamespaceAccessor) extends Operation {
    override def byteCount: Long = accessor.credentials.estimateSize
  }

  def empty(nsStats: NamespaceStats, persistence: OnDisconnectPersistence): OnDisconnectMap =
    new OnDisconnectMapCache(nsStats, persistence)

  /**
   * Resolves deferred values in the saved tree against the namespace's data persistence, using a
   * fresh ChangeTracker, then prunes the parts not allowed for ctx, with isInit passed through to
   * the pruning, and hands the result to f. An empty tree skips f and yields OperationDeferred.
   * The whole run is timed by the namespace stats.
   */
  def runDisconnectOperation(accessor: NamespaceAccessor,
                             ctx: RequestContext,
                             unresolved: SparseSnapshotTree,
                             isInit: Boolean = false)
                            (f: (SparseSnapshotTree) => OperationResult)
                            (implicit rctx: ReadContext): OperationResult =
    accessor.stats.timeOnDisconnectRun({
      if (unresolved.nonEmpty) {
        val nsAccess = accessor.namespaceManager.dataPersistence
        val resolvedOnDisconnect = accessor.resolveDeferredValueTree(ctx, unresolved, nsAccess, new ChangeTracker)
        val prunedOnDisconnectData = accessor.pruneDisallowedPartsOfTree(resolvedOnDisconnect, ctx, isInit)
        f(prunedOnDisconnectData)
      } else {
        OperationDeferred
      }
    })
}

private class OnDisconnectMapCache(nsStats: NamespaceStats,
                                   private[this] var persistence: OnDisconnectPersistence)
  extends OnDisconnectMap {

  /**
   * Keyed by accessor.uuid.value; holds only operations that persistence has already acknowledged.
   */
  private[this] val mutableMap: mutable.Map[String, SparseSnapshotTree] = mutable.Map.empty
  // The credentials saved with each client's writes, kept so the writes can be copied elsewhere.
  private[this] val credentials: mutable.Map[String, Credentials] = mutable.Map.empty
  // Trees as left by the operations already built in the batch being resolved.
  private[this] var batchTrees: Map[String, Option[SparseSnapshotTree]] = Map.empty

  /**
   * Looks in the batch overlay first; an entry of None there means the client was cleared earlier
   * in the batch, and it hides the committed tree.
   */
  private[this] def savedTree(id: String): Option[SparseSnapshotTree] =
    batchTrees.getOrElse(id, mutableMap get id)

  /**
   * Records the tree an operation leaves behind, so later operations in the same batch build on
   * it; credential-only updates and clear-all leave the overlay as it is.
   */
  private[this] def track(op: OnDisconnectOperation): OnDisconnectOperation = {
    op match {
      case OnDisconnectInsert(id, _, data) => batchTrees += id -> Some(data)
      case OnDisconnectUpdate(id, Left((_, data))) => batchTrees += id -> Some(data)
      case OnDisconnectClear(id) => batchTrees += id -> None
      case _ =>
    }
    op
  }

  /**
   * Totals over every snapshot in every client's tree, kept up to date incrementally by onAdd and
   * onRemove.
   */
  private[this] var _byteCount: Long = 0
  private[this] var _nodeCount: Long = 0

  /**
   * Reads from persistence rather than from memory, passing the current time and session timeout
   * through, and logs the read and the number of results.
   */
  def getSavedActions(nowInSeconds: Long,
                      sessionTimeoutSeconds: Long): Iterable[(SparseSnapshotTree, Credentials)] = {

    nsStats.logDisconnectReadAll()
    val ops = persistence.readAll(nowInSeconds, sessionTimeoutSeconds)
    nsStats.logDisconnectReadAllDocs(ops.size)
    ops
  }

  def byteCount: Long = _byteCount

  def nodeCount: Long = _nodeCount

  def clientCount: Int = mutableMap.size

  private[this] def onRemove(sparseSnap: SparseSnapshotTree): Unit = {
    sparseSnap.iterator foreach { case PathedSnap(_, snap) =>
      _byteCount -= snap.byteCount
      _nodeCount -= snap.nodeCount
    }
  }

  private[this] def onAdd(sparseSnap: SparseSnapshotTree): Unit = {
    sparseSnap.iterator foreach { case PathedSnap(_, snap) =>
      _byteCount += snap.byteCount
      _nodeCount += snap.nodeCount
    }
  }

  /**
   * Subtracts the old tree's totals, then adds the new tree's; for an update, the old tree is the
   * one the operation was built from.
   */
  private[this] def swapCache(oldCache: Option[SparseSnapshotTree], newCache: SparseSnapshotTree): Unit = {
    oldCache foreach onRemove
    onAdd(newCache)
  }

  /**
   * The only place the maps and counters change; callers invoke it after persistence succeeds, or
   * directly for clears.
   */
  private[this] def updateMap(op: OnDisconnectOperation): Unit = {
    op match {
      case OnDisconnectInsert(id, credential, data) =>
        nsStats.logDisconnectInsert()
        mutableMap += id -> data
        credentials += id -> credential
        swapCache(None, data)
      case OnDisconnectUpdate(id, data) => data match {
        case Right(credential) =>
          nsStats.logDisconnectUpdateCredential()
          credentials += id -> credential
        case Left((oldData, data)) =>
          nsStats.logDisconnectUpdate()
          mutableMap += id -> data
          swapCache(Some(oldData), data)
      }
      case OnDisconnectClear(id) =>
        nsStats.logDisconnectClear()
        // Totals are subtracted before the tree is dropped; an unknown id changes nothing.
        mutableMap get id foreach onRemove
        mutableMap -= id
        credentials -= id
      case OnDisconnectClearAll =>
        nsStats.logDisconnectClear(mutableMap.size)
        mutableMap.clear()
        credentials.clear()
        // Every tree is gone, so the counters are reset outright rather than by walking the trees.
        _byteCount = 0
        _nodeCount = 0
    }
  }

  def isEmpty: Boolean = mutableMap.isEmpty

  def nonEmpty: Boolean = mutableMap.nonEmpty

  /**
   * For a client with a saved tree, a Left node is set at path, and a Right tree has each snapshot
   * from iterator(path) set at its path p onto the existing tree, giving an update that carries
   * both the old and new trees. For a new client, the data is placed under path with fromPath or
   * pushDown, and the accessor's current credentials are captured in the insert.
   */
  private[this] def constructWriteOperation(accessor: PersistentNamespaceAccessor,
                                            path: Path,
                                            data: Either[DataSnapshotNode, SparseSnapshotTree]): OnDisconnectOperation = {

    val id = accessor.uuid.value

    savedTree(id) match {
      case Some(existing) =>
        val tree = data match {
          case Left(node) => existing.set(path, node)
          case Right(tree) => tree.iterator(path).foldLeft(existing) {
            case (accum, PathedSnap(p, snap)) => accum.set(p, snap)
          }
        }

        OnDisconnectUpdate(id, Left((existing, tree)))
      case None =>
        val pendingWrite: SparseSnapshotTree = data match {
          case Left(node) => SparseSnapshotTree.fromPath(path, node)
          case Right(tree) => tree.pushDown(path)
        }

        OnDisconnectInsert(id, accessor.credentials, pendingWrite)
    }
  }

  /**
   * Returns None when the client has nothing saved. If removing path empties the tree, the result
   * is a clear, which also drops the saved credentials, rather than an update holding an empty
   * tree.
   */
  private[this] def constructRemoveOperation(id: String, path: Path): Option[OnDisconnectOperation] = {

    savedTree(id) map { existing =>
      val pending = existing.remove(path)

      if (pending.isEmpty) {
        OnDisconnectClear(id)
      } else {
        OnDisconnectUpdate(id, Left((existing, pending)))
      }
    }
  }

  override def persistOperations(ops: Seq[Operation])(implicit ctx: ExecutionContext):Future[Unit] = {

    // Folding from the left, prepending and reversing keeps resolved in the same order as ops. Each
    // operation is built against the tree left by the earlier operations of the batch.
    batchTrees = Map.empty
    // The finally block resets the overlay even if building an operation throws, so a failed batch
    // cannot affect the next one.
    val resolved = try ops.foldLeft(List[OnDisconnectOperation]()) { (accum: List[OnDisconnectOperation], op: Operation) =>
      op match {
        case Add(accessor, path, data) =>
          track(constructWriteOperation(accessor, path, data)) :: accum
        case UpdateCredentials(accessor) =>
          val id = accessor.uuid.value
          savedTree(id) match {
            case Some(_) =>
              // A credential update does not change the tree, so it is not tracked. savedTree
              // still sees an insert made earlier in this batch, so an Add followed by
              // UpdateCredentials for a new client yields both operations.
              OnDisconnectUpdate(id, Right(accessor.credentials)) :: accum
            case None =>
              // Only clients with saved on-disconnect writes get a credential update
              accum
          }
        case Remove(accessor, path) =>
          constructRemoveOperation(accessor.uuid.value, path) match {
            case Some(op) => track(op) :: accum
            case None => accum
          }
      }
    }.reverse finally batchTrees = Map.empty

    if (resolved.nonEmpty) {
      // The whole batch goes to persistence in one call. Memory is updated in order only after
      // that call succeeds; if it fails, the returned future fails and the maps stay as they were.
      persistence.performOnDisconnectOperations(resolved) map { _ => resolved foreach updateMap }
    } else {
      Future.unit
    }
  }

  /**
   * Same commit-then-apply pattern as a batch, for a single operation.
   */
  private def performSingleOperation(op: OnDisconnectOperation)
                                    (implicit ctx: ExecutionContext): Future[OperationResult] = {
    persistence.performOnDisconnectOperations(List(op)) map { _ =>
      updateMap(op)
      OperationResult.DEFAULT_SUCCESS
    }
  }

  def cancel(accessor: PersistentNamespaceAccessor, path: Path)
            (implicit ctx: ExecutionContext): Future[OperationResult] = {

    constructRemoveOperation(accessor.uuid.value, path) match {
      case Some(op) => performSingleOperation(op)
      // Cancelling when nothing is saved succeeds without touching persistence.
      case None => Future.successful(OperationResult.DEFAULT_SUCCESS)
    }
  }

  override def add(accessor: PersistentNamespaceAccessor, path: Path, data: DataSnapshotNode)
                  (implicit ctx: ExecutionContext): Future[OperationResult] =
    performSingleOperation(constructWriteOperation(accessor, path, Left(data)))

  override def add(accessor: PersistentNamespaceAccessor, path: Path, data: SparseSnapshotTree)
                  (implicit ctx: ExecutionContext): Future[OperationResult] =
    performSingleOperation(constructWriteOperation(accessor, path, Right(data)))

  def setPersistence(newPersistence: OnDisconnectPersistence): Unit = {
    // The in-memory maps and totals are kept as they are; only where later operations are written
    // changes.
    persistence = newPersistence
  }

  def copyTo(target: OnDisconnectPersistence): SideEffect[VisibleOperationFailure] = {
    // Each saved tree has credentials, because an insert adds both and a clear removes both. The
    // call blocks up to MAX_AWAIT_DURATION, and any failure, including a timeout, becomes
    // Unavailable with the throwable's message.
    val inserts = mutableMap.map { case (id, tree) => OnDisconnectInsert(id, credentials(id), tree) }
    Try(Await.result(target.performOnDisconnectOperations(inserts), NamespaceDispatcher.MAX_AWAIT_DURATION))
      .mapError(t => Unavailable(t.getMessage)).asSideEffect
  }

  def clearAll(): Unit = {
    // Persistence is cleared first, then memory.
    persistence.clearAll()
    updateMap(OnDisconnectClearAll)
  }

  def runOnDisconnect(accessor: PersistentNamespaceAccessor,
                      ctx: RequestContext)
                     (f: (SparseSnapshotTree) => OperationResult)
                     (implicit rctx: ReadContext): OperationResult = {

    // Only committed writes are considered; writes still in flight to persistence are not run.
    mutableMap get accessor.uuid.value match {
      case Some(pendingWrite) =>
        val runResult = OnDisconnectMap.runDisconnectOperation(accessor, ctx, pendingWrite)(f)

        // The saved writes are cleared after f has run, whatever OperationResult f returned.
        persistence.clearAwait(accessor.uuid.value)
        updateMap(OnDisconnectClear(accessor.uuid.value))

        runResult
      case None =>
        OperationDeferred
    }
  }

  def updateCredential(accessor: PersistentNamespaceAccessor)
                      (implicit ctx: ExecutionContext): Future[_] = {

    // Only clients with saved writes get an update. The stat is logged before persistence answers,
    // and the in-memory credential changes only after the persistence future succeeds.
    mutableMap get accessor.uuid.value match {
      case Some(_) =>
        nsStats.logDisconnectUpdateCredential()
        val credential = accessor.credentials
        persistence.updateCredential(accessor.uuid.value, credential) map { _ =>
          credentials += accessor.uuid.value -> credential
        }
      case None =>
        Future.unit
    }
  }
}
