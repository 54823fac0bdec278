package com.firebase.core.persistence.data

import java.util.concurrent.atomic.AtomicReference

import com.firebase.core.namespace.OnDisconnectMap.Operation
import com.firebase.core.namespace.access.PersistentNamespaceAccessor
import com.firebase.core.namespace.rules.util.IndexTree
import com.firebase.core.namespace.{OnDisconnectMap, OperationResult, VisibleOperationFailure}
import com.firebase.core.persistence.backend.fbkv.{LogId, MembershipChange, MembershipChangeError, TermInfo}
import com.firebase.core.persistence.{ResourceExceededException, WriteDataExceededException}
import com.firebase.core.security.Credentials
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.concurrent.FutureHelpers
import com.firebase.util.data._
import com.firebase.util.logging.Logging
import com.firebase.util.result.{Result, SideEffect}
import com.firebase.util.triggers.FunctionPayload

import scala.collection.immutable.Queue
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
  * A [[BatchingDataPersistenceLayer]] that squishes the writes and on disconnect operations of a batch
  * together before passing them on to the underlying [[DataPersistenceLayer]].
  */
class PipelinedWritePersistence(private[this] val underlying: DataPersistenceLayer,
                                private[this] val nsStats: NamespaceStats,
                                private[this] val batchByteLimit: Long = PipelinedWritePersistence.FBKV_OPLOG_BYTE_LIMIT)
  extends BatchingDataPersistenceLayer with Logging {

  /**
    * The persistence layer is in one of two states:
    * 1) [[Idle]] - Taking writes on at a time
    * 2) [[Batching]] - In a batch, in which the writes are squished together and on disconnect
    *    operations are not run so as to provide atomicity guarantees.
    */
  private sealed trait State

  /**
    * Idle state, the various methods within [[DataPersistenceLayer]] are just run as is
    * (no squishing together of operations and whatnot.)
    */
  private object Idle extends State

  /**
    * State representing a current batch. The following items are squished together as the
    * individual operations come in:
    * - [[pending]] - The writes are squished together into a union tree and [[functionPayloads]]
    *   is added to as the individual [[writeSparseTree]] methods get called.
    * - [[onDisconnectOps]] - The individual operations ([[Operation]]) are not squished and collected
    *   in the order executed.
    * - [[pending]] and [[onDisconnectOps]] will respect the [[batchByteLimit]]
    *
    * @param pending The union of the writes that happened during the batch
    * @param writeBytes The snapshot and function payload bytes of the writes in the batch
    * @param functionPayloads Function payloads
    * @param onDisconnectOps The operations that happened during the batch
    * @param onDisconnectBytes The on disconnect bytes
    */
  private case class Batching private(pending: SparseSnapshotTree,
                                      onDisconnectOps: Seq[Operation],
                                      functionPayloads: Seq[FunctionPayload],
                                      writeBytes: Long,
                                      onDisconnectBytes: Long)
    extends State {

    /**
      * Add the write (i.e. the tree and function payloads) to this batch. If doing so would
      * exceed size limitations, then we will throw a [[WriteDataExceededException]].
      */
    @throws[WriteDataExceededException]
    def addWrite(write: SparseSnapshotTree, payloads: Iterable[FunctionPayload]): Batching = {
      // Each path is applied to the pending union and only the byte count delta is summed. A path
      // overwritten twice within one batch therefore counts only the size difference, not both
      // sizes.
      val (newWrite, writeByteCountDelta) = {
        write.iterator.foldLeft((pending, 0L)) { case ((accumWrite, accumDelta), ps) =>
          val (currWrite, currDelta) = accumWrite.setAndComputeByteCountDelta(ps.path, ps.snap)
          (currWrite, accumDelta + currDelta)
        }
      }
      // Payloads are appended rather than merged, so their minimum sizes always add to writeBytes.
      val payloadsByteCount = Batching.computeFunctionPayloadsByteCount(payloads)
      Batching.withByteLimit(newWrite,
        onDisconnectOps,
        functionPayloads ++ payloads,
        writeBytes + writeByteCountDelta + payloadsByteCount,
        onDisconnectBytes)
    }

    /**
      * Add the operation to this batch. If doing so would exceed size limitations, then we
      * will throw a [[WriteDataExceededException]].
      */
    @throws[WriteDataExceededException]
    def addOnDisconnect(op: Operation): Batching =
      Batching.withByteLimit(pending, onDisconnectOps :+ op, functionPayloads, writeBytes, onDisconnectBytes + op.byteCount)

    /**
      * Reset the write portion of the batch. This is done when we have a [[WriteDataExceededException]]
      * while trying to add a write to the batch and we want to flush the batch and try again.
      */
    def resetWrite(write: SparseSnapshotTree, payloads: Seq[FunctionPayload]): Batching = {
      val payloadsByteCount = Batching.computeFunctionPayloadsByteCount(payloads)
      // writeBytes is recomputed from scratch here, because the pending tree is replaced rather
      // than added to.
      Batching.withByteLimit(write, onDisconnectOps, payloads, write.byteCount + payloadsByteCount, onDisconnectBytes)
    }

    /**
      * Reset the on disconnect portion of the batch. This is done when we have a [[WriteDataExceededException]]
      * while trying to add an operation to the batch and we want to flush the batch and try again.
      */
    def resetOnDisconnect(ops: Seq[Operation]): Batching = {
      // The on-disconnect byte total is recomputed from ops, while the write portion is kept as it
      // is.
      Batching.withByteLimit(pending, ops, functionPayloads, writeBytes, Batching.computeOnDisconnectOpsByteCount(ops))
    }
  }

  private object Batching {
    /**
      * Create a new [[Batching]] instance while enforcing that the [[WriteDataExceededException]]
      * size constraints are fulfilled.
      *
      * @throws com.firebase.core.persistence.WriteDataExceededException If the size constraints (defined
      *                                                                  on the parent
      *                                                                  [[PipelinedWritePersistence]]
      *                                                                  is not met.
      */
    @throws[WriteDataExceededException]
    private def withByteLimit(pending: SparseSnapshotTree,
                              onDisconnectOps: Seq[Operation],
                              functionPayloads: Seq[FunctionPayload],
                              writeBytes: Long,
                              onDisconnectBytes: Long): Batching = {
      // Writes and on-disconnect bytes are each checked separately against the same limit, so one
      // batch may hold up to twice batchByteLimit in total. A total exactly equal to the limit is
      // allowed.
      if (writeBytes > batchByteLimit || onDisconnectBytes > batchByteLimit) {
        throw new WriteDataExceededException
      } else {
        Batching(pending, onDisconnectOps, functionPayloads, writeBytes, onDisconnectBytes)
      }
    }

    /**
      * Creates a new [[Batching]] instance from the given contents, computing their byte counts.
      */
    @throws[WriteDataExceededException]
    def apply(pending: SparseSnapshotTree = SparseSnapshotTree.empty,
              onDisconnectOps: Seq[Operation] = Queue.empty[OnDisconnectMap.Operation],
              functionPayloads: Seq[FunctionPayload] = Queue.empty[FunctionPayload]): Batching = {
      withByteLimit(pending,
        onDisconnectOps,
        functionPayloads,
        pending.byteCount + computeFunctionPayloadsByteCount(functionPayloads),
        computeOnDisconnectOpsByteCount(onDisconnectOps))
    }

    /**
      * Creates a new, empty [[Batching]] instance.
      */
    def empty(): Batching = Batching(
      SparseSnapshotTree.empty,
      Queue.empty[OnDisconnectMap.Operation],
      Queue.empty[FunctionPayload],
      0L,
      0L)

    /**
      * Computes the byte count of an entire collection of [[OnDisconnectMap.Operation]].
      */
    private def computeOnDisconnectOpsByteCount(onDisconnectOps: Seq[Operation]) = {
      onDisconnectOps.foldLeft(0L)(_ + _.byteCount)
    }

    /**
      * Computes the minimum byte count of an entire collection of [[FunctionPayload]]
      */
    private def computeFunctionPayloadsByteCount(functionPayloads: Iterable[FunctionPayload]) = {
      functionPayloads.foldLeft(0L)(_ + _.minPayloadSize)
    }
  }

  /**
   * The state starts Idle. batchWriteOperations switches it to Batching and always sets it back to
   * Idle afterwards.
   */
  private val state: AtomicReference[State] = new AtomicReference[State](Idle)

  /**
    * The [[OnDisconnectMap]] that will either throw a [[PipelinedWritePersistence.IllegalBatchStateException]]
    * if within a batch when attempting to perform a non-batchable operation (i.e. [[OnDisconnectMap#runOnDisconnect]]),
    * squish the on disconnect operations together to maintain write ordering guarantees
    * (i.e. [[OnDisconnectMap#add]] and [[OnDisconnectMap#cancel]], or pass the operation through to the underlying
    * [[OnDisconnectMap]]
    */
  val onDisconnectMap: OnDisconnectMap = new OnDisconnectMap {
    private val underlyingMap = OnDisconnectMap.empty(nsStats, underlying.onDisconnectPersistence)

    // The counts reflect only operations already in underlyingMap, not ones queued in the current
    // batch.
    override def byteCount: Long = underlyingMap.byteCount

    override def nodeCount: Long = underlyingMap.nodeCount

    override def clientCount: Int = underlyingMap.clientCount

    override def isEmpty: Boolean = underlyingMap.isEmpty

    override def nonEmpty: Boolean = underlyingMap.nonEmpty

    override def getSavedActions(nowInSeconds: Long, sessionTimeoutSeconds: Long): Iterable[(SparseSnapshotTree, Credentials)] = {
      underlyingMap.getSavedActions(nowInSeconds, sessionTimeoutSeconds)
    }

    override def clearAll(): Unit = {
      // Clearing cannot be queued in a batch, so it throws IllegalBatchStateException while
      // batching.
      disallowWhenBatching(() => underlyingMap.clearAll(), "onDisconnectClearAll")
    }

    override def runOnDisconnect(accessor: PersistentNamespaceAccessor,
                                 ctx: RequestContext)
                                (f: SparseSnapshotTree => OperationResult)
                                (implicit rctx: ReadContext): OperationResult = {
      // Running on-disconnect actions mid-batch would break the batch's atomicity, so it throws
      // while batching.
      disallowWhenBatching(() => underlyingMap.runOnDisconnect(accessor, ctx)(f), "runOnDisconnect")
    }

    override def cancel(accessor: PersistentNamespaceAccessor, path: Path)
                       (implicit ctx: ExecutionContext): Future[OperationResult] = {
      // During a batch the cancel is queued as a Remove and reports success before anything is
      // persisted.
      state.get() match {
        case b@Batching(_, _, _, _, _) =>
          tryAddOnDisconnectToBatch(b, OnDisconnectMap.Remove(accessor, path))
        case Idle =>
          underlyingMap.cancel(accessor, path)
      }
    }

    override def updateCredential(accessor: PersistentNamespaceAccessor)
                                 (implicit ctx: ExecutionContext): Future[_] = {
      state.get() match {
        case b@Batching(_, _, _, _, _) =>
          // Credential updates are queued in order with the other batched on-disconnect
          // operations.
          tryAddOnDisconnectToBatch(b, OnDisconnectMap.UpdateCredentials(accessor))
        case Idle =>
          underlyingMap.updateCredential(accessor)
      }
    }

    // Both public add overloads funnel through Either so they share one batching path. When Idle,
    // each dispatches back to the matching overload of underlyingMap.
    private def add(accessor: PersistentNamespaceAccessor, path: Path, data: Either[DataSnapshotNode, SparseSnapshotTree])
                   (implicit ctx: ExecutionContext): Future[OperationResult] = {
      state.get() match {
        case b@Batching(_, _, _, _, _) =>
          tryAddOnDisconnectToBatch(b, OnDisconnectMap.Add(accessor, path, data))
        case Idle =>
          data match {
            case Left(d) => underlyingMap.add(accessor, path, d)
            case Right(d) => underlyingMap.add(accessor, path, d)
          }
      }
    }

    private def tryAddOnDisconnectToBatch(batch: Batching, op: OnDisconnectMap.Operation)
                                         (implicit ctx: ExecutionContext): Future[OperationResult] = {
      Try(batch.addOnDisconnect(op)) match {
        case Success(newBatch) =>
          state.set(newBatch)
          Future.successful(OperationResult.DEFAULT_SUCCESS)
        // Only a ResourceExceededException triggers flush-and-retry. Any other failure fails the
        // future and leaves the state unchanged.
        case Failure(e: ResourceExceededException) =>
          error(s"[ns: ${nsStats.ns.namespace}]: Failed to add on disconnect operation to batch " +
            s"(size: ${batch.onDisconnectOps.size} bytes: ${batch.onDisconnectBytes})", e)
          // The reset batch holding only op is built before persisting, so an op that alone
          // exceeds the limit fails the future without persisting anything. The state moves to the
          // new batch only after the old ops have been persisted; if persisting fails, the state
          // still holds the full old batch.
          Future.fromTry(Try(batch.resetOnDisconnect(Queue(op))))
            .flatMap { newBatch =>
              persistOperations(batch.onDisconnectOps).map { _ =>
                state.set(newBatch)
                OperationResult.DEFAULT_SUCCESS
              }
            }
        case Failure(e) =>
          Future.failed(e)
      }
    }

    override def add(accessor: PersistentNamespaceAccessor, path: Path, data: DataSnapshotNode)
                    (implicit ctx: ExecutionContext): Future[OperationResult] = {
      add(accessor, path, Left(data))
    }

    override def add(accessor: PersistentNamespaceAccessor, path: Path, data: SparseSnapshotTree)
                    (implicit ctx: ExecutionContext): Future[OperationResult] = {
      add(accessor, path, Right(data))
    }

    override def persistOperations(ops: Seq[OnDisconnectMap.Operation])
                                  (implicit ctx: ExecutionContext): Future[Unit] = {
      underlyingMap.persistOperations(ops)
    }

    override def setPersistence(newPersistence: OnDisconnectPersistence): Unit =
      disallowWhenBatching(() => underlyingMap.setPersistence(newPersistence), "setPersistence")

    override def copyTo(target: OnDisconnectPersistence): SideEffect[VisibleOperationFailure] =
      disallowWhenBatching(() => underlyingMap.copyTo(target), "copyTo")
  }

  /**
    * Run the query against the pending batch and return that value if it is available,
    * otherwise return the underlying value.
    */
  private[this] def queryWithPending[T](path: Path, defaultQuery: () => T)(query: SparseSnapshotTree => T): T = {
    // A non-empty pending subtree at path takes over the query. An absent or empty subtree leads
    // to a plain underlying read.
    state.get() match {
      case Batching(pending, _, _, _, _) =>
        pending.getSparseTreeForPath(path) match {
          case Some(subTree) if subTree.nonEmpty =>
            query(subTree)
          case _ =>
            defaultQuery()
        }
      case Idle =>
        defaultQuery()
    }
  }

  override def readTree(path: Path, settings: QuerySettings): DataSnapshotNode = {
    queryWithPending(path, () => underlying.readTree(path, settings)) {
      // Left means the pending batch replaced the whole location, so underlying is not read. A
      // sparse tree is instead laid over the underlying value.
      case SparseSnapshotTree(Left(snap)) =>
        snap
      case tree =>
        underlying.readTree(path, settings).sparseUpdate(tree)
    }
  }

  override def readShallowData(path: Path)(implicit rctx: ReadContext): ShallowData = {
    queryWithPending(path, () => underlying.readShallowData(path)) { pendingData =>
      pendingData.value match {
        case Left(snap) =>
          snapToShallow(snap)
        case _ =>
          // Any non-empty pending value below path proves there is data. Otherwise only deletions
          // are pending, and an underlying object is rechecked through hasDataBesides. That check
          // honours those deletions and reports ShallowNull when every child was deleted.
          val hasData = pendingData.iterator.exists(_.snap.nonEmpty)
          if (hasData) ObjectSentinel else {
            underlying.readShallowData(path) match {
              case ObjectSentinel if !hasDataBesides(path, LeafTree.empty) => ShallowNull
              case d => d
            }
          }
      }
    }
  }

  override def childrenBesides(readPath: Path, excludedChildren: Set[String])
                              (implicit rctx: ReadContext): Set[String] = {
    queryWithPending(readPath, () => underlying.childrenBesides(readPath, excludedChildren)) {
      // A pending overwrite with a children node fixes the child set. Any other overwrite leaves
      // no children.
      case SparseSnapshotTree(Left(snap: SnapshotChildrenNode)) =>
        snap.keySet.toSet[String] -- excludedChildren
      case SparseSnapshotTree(Left(_)) =>
        Set.empty[String]
      case pendingData =>
        val existingChildren = underlying.childrenBesides(readPath, excludedChildren)
        // Pending children override underlying. A child is kept only when it is not excluded and
        // still has data after pending changes; otherwise it is removed even if underlying listed
        // it.
        pendingData.sparseChildrenNamesIterator.foldRight(existingChildren) {
          case (child, accum) if !excludedChildren.contains(child) && hasDataBesides(readPath :+ child, LeafTree.empty) =>
            accum + child
          case (child, accum) =>
            accum - child
        }
    }
  }

  override def hasDataBesides(path: Path, excluded: LeafTree.Skeleton)
                             (implicit rctx: ReadContext): Boolean = {
    queryWithPending(path, () => underlying.hasDataBesides(path, excluded)) { relevantSubTree =>
      lazy val subTreeIterable = relevantSubTree.iterator.toIterable
      lazy val answerWithPending: Option[Boolean] = {
        relevantSubTree match {
          case SparseSnapshotTree(Left(snap)) =>
            Some(snap.hasDataBesides(excluded))
          case _ =>
            // This gives Some(true) or None, never Some(false). When no pending value has data,
            // the answer comes from underlying.
            subTreeIterable.find { pSnap =>
              pSnap.snap.hasDataBesides(excluded.getSubtree(pSnap.path))
            }.map(_ => true)
        }
      }

      // Pending deletions are excluded from the underlying lookup.
      lazy val answerFromFull: Boolean = {
        // Pending deletions are masked with SENTINEL so that underlying data they remove is not
        // counted. SENTINEL excludes the whole subtree at that path.
        val toExclude = subTreeIterable.foldRight(excluded) {
          case (pSnap, accum) =>
            if (pSnap.snap.isEmpty) accum.setLeaf(pSnap.path, LeafTree.Skeleton.SENTINEL) else accum
        }
        underlying.hasDataBesides(path, toExclude)
      }

      // answerFromFull is lazy, so underlying is read only when pending data cannot decide.
      answerWithPending.getOrElse(answerFromFull)
    }
  }

  /**
   * On Int overflow the limit is clamped to Int.MaxValue instead of failing the read. For example,
   * Int.MaxValue - 1 plus 5 gives Int.MaxValue.
   */
  private def safeAdd(a: Int, b: Int, debug: => String): Int = {
    try {
      Math.addExact(a, b)
    } catch {
      case t: ArithmeticException =>
        // We will only hit this if a client has a limit of over ~2b.
        error(s"Could not add $a and $b, falling back to max range: $debug", t)
        Int.MaxValue
    }
  }

  override def readQuerySet(readPath: Path, qSet: Iterable[Query[_]], changedChildren: Iterable[String],
                           settings: QuerySettings): DataSnapshotNode = {
    // TODO: we can do better than just taking all the changed children
    queryWithPending(readPath, () => underlying.readQuerySet(readPath, qSet, changedChildren, settings)) {
      case SparseSnapshotTree(Left(snap)) =>
        snap
      case pendingData =>
        // Pending children are added to the changed set so the underlying read also returns their
        // current values for the overlay.
        val changedChildrenWithPending = changedChildren.toSet union pendingData.sparseChildrenNamesIterator.toSet
        // We need to extend the limit for the query by the amount of pending data to ensure
        // that we report all data that might be relevant after merging in pending data. Note that
        // we can only extend the limit by the number of pending children - it might be less data
        // than that, but it cannot be more.
        val extendedQSet = qSet.map { q =>
          q.limit match {
            case None =>
              q
            case Some(limit) =>
              // For example, a limit of 10 with 3 changed or pending children becomes 13.
              q.updateLimit(safeAdd(limit, changedChildrenWithPending.size,
                debug = s"ns: ${nsStats.ns.namespace} query: $q, children size: ${changedChildrenWithPending.size}"))
          }
        }
        underlying.readQuerySet(readPath, extendedQSet, changedChildrenWithPending, settings).sparseUpdate(pendingData)
    }
  }

  override def queryTree(path: Path, query: Query[_], settings: QuerySettings): DataSnapshotNode = {
    queryWithPending(path, () => underlying.queryTree(path, query, settings)) {
      case SparseSnapshotTree(Left(snap)) =>
        snap
      case pendingData =>
        // We need to extend the limit for the query by the amount of pending data to ensure
        // that we report all data that might be relevant after merging in pending data. Note that
        // we can only extend the limit by the number of pending children - it might be less data
        // than that, but it cannot be more.
        val extendedQuery = query.limit match {
          case None =>
            query
          case Some(limit) =>
            query.updateLimit(
              safeAdd(limit, pendingData.sparseChildrenIterator.size,
                debug = s"ns: ${nsStats.ns.namespace} query: $query, children size: ${pendingData.sparseChildrenIterator.size}"))
        }
        // Underlying query only updates with data at the children, so we need to first read our full
        // tree (gross) so that we have pending data in parent locations represented on the tree.
        val extendedTree = pendingData.sparseChildrenIterator.foldRight(SparseSnapshotTree.empty) { case ((child, tree), accum) =>
          // Each pending child's full underlying tree is read and the pending data laid over it.
          // This way, values written at parent locations show up in the query result.
          accum.set(child :: Nil, underlying.readTree(path :+ child, settings).sparseUpdate(tree))
        }
        underlying.queryTree(path, extendedQuery, settings).sparseUpdate(extendedTree)
    }
  }

  private def disallowWhenBatching[T](op: () => T, name: String): T = state.get() match {
    case Batching(_, _, _, _, _) =>
      throw PipelinedWritePersistence.IllegalBatchStateException(name)
    case _ => op()
  }

  override def writeSparseTree(tree: SparseSnapshotTree,
                               functionPayloads: Iterable[FunctionPayload],
                               writeEvenIfNoChange: Boolean,
                               querySettings: QuerySettings): Int = state.get() match {
    case batching@Batching(_, _, _, _, _) =>
      // When the write would overflow the batch, the reset batch is built before anything is
      // flushed. If this write alone exceeds batchByteLimit, resetWrite throws, nothing reaches
      // underlying, the state stays as it was and the exception reaches the caller. Otherwise the
      // old pending tree and payloads are written to underlying and the new write starts the next
      // batch.
      val newBatch = try {
        batching.addWrite(tree, functionPayloads)
      } catch {
        case e: WriteDataExceededException =>
          val newBatch = batching.resetWrite(tree, functionPayloads.toSeq)
          underlying.writeSparseTree(batching.pending, batching.functionPayloads, writeEvenIfNoChange, querySettings)
          newBatch
      }

      state.set(newBatch)
      // The write is only queued, so this count does not come from underlying.
      1
    case _ =>
      underlying.writeSparseTree(tree, functionPayloads, writeEvenIfNoChange, querySettings)
  }

  override def batchWriteOperations[T](op: => Future[T])
                                      (implicit ctx: ExecutionContext): Future[T] = {
    // Any existing state is replaced by a fresh empty batch.
    state.set(Batching.empty())
    // The batch is flushed only after op's future succeeds, so a failed op discards every queued
    // write and on-disconnect operation. The andThen restores Idle on success and on failure
    // alike.
    FutureHelpers.catchException(op.flatMap(res => flushBatch().map(_ => res)))
      .andThen { case _ => state.set(Idle) }
  }

  /**
    * Attempts to flush the batch. This requires that the state is in [[Batching]], or throws an exception.
    * Will attempt to flush the [[Batching#pending]] writes via the underlying [[DataPersistenceLayer#writeSparseTree]]
    * method and will attempt to flush the on disconnect operations via [[OnDisconnectMap#persistOperations]].
    */
  private def flushBatch()(implicit ctx: ExecutionContext): Future[Unit] = state.get() match {
    case Batching(pending, onDisconnectOps, functionPayloads, _, _) =>
      // Pending writes go to underlying synchronously before the on-disconnect ops are persisted.
      // This keeps the write ordering, and it also means the writes stay in place even if
      // persisting the ops fails.
      if (pending.nonEmpty || functionPayloads.nonEmpty) {
        underlying.writeSparseTree(pending, functionPayloads, false, QuerySettings.DEFAULT)
      }
      if (onDisconnectOps.nonEmpty) {
        onDisconnectMap.persistOperations(onDisconnectOps)
      } else {
        Future.unit
      }
    case _ =>
      // This is reached when the state is no longer Batching by the time op's future completes.
      throw new IllegalStateException("Batching was disable mid-batching!")
  }

  override def registerGauges(): Unit = underlying.registerGauges()

  override def removeGauges(): Unit = underlying.removeGauges()

  override def onDisconnectPersistence: OnDisconnectPersistence = underlying.onDisconnectPersistence

  override def setIndexTree(indexTree: IndexTree): Unit = underlying.setIndexTree(indexTree)

  override def cache: LeafTree[DataSnapshotNode] = underlying.cache

  override def readHint(locations: LeafTree.Skeleton, settings: QuerySettings): Unit = {
    underlying.readHint(locations, settings)
  }

  override def readKeys(path: Path, query: KeysQuery, settings: QuerySettings): KeysValue = {
    underlying.readKeys(path, query, settings)
  }

  override def clearCache(): Unit = underlying.clearCache()

  override def clearBlacklist(): Unit = underlying.clearBlacklist()

  override def doDataCompaction(): Unit = underlying.doDataCompaction()

  override def doGarbageCollection(): Unit = underlying.doGarbageCollection()

  override def repairLayoutCorruption(path: Path): Unit = {
    underlying.repairLayoutCorruption(path)
  }

  // -------------------
  //  DataPersistenceLayer Metrics & Control Passthroughs
  // -------------------

  override def setCacheTargetSize(newSize: Option[Long]): Option[Long] = underlying.setCacheTargetSize(newSize)

  override def cacheDebug_=(debug: Boolean): Unit = underlying.cacheDebug_=(debug)

  override def cacheDebug: Boolean = underlying.cacheDebug

  override def nodesCachedCount: Long = underlying.nodesCachedCount

  override def bytesCachedCount: Long = underlying.bytesCachedCount

  override def setMaxDocBytesLimit(newMax: Long): Unit = underlying.setMaxDocBytesLimit(newMax)

  // -------------------
  //  Passthroughs
  // -------------------

  override def writeTree(path: Path, data: DataSnapshotNode): Int =
    disallowWhenBatching(() => underlying.writeTree(path, data), "writeTree")

  override def wipeOutStorage(): Unit = disallowWhenBatching(() => underlying.wipeOutStorage(), "wipeOutStorage")

  override def shutdownFbkvActor(): Unit = underlying.shutdownFbkvActor()

  override def resetFbkvActor(): Unit = underlying.resetFbkvActor()

  override def writeCheckpoint(): CheckpointId = underlying.writeCheckpoint()

  override def latestCommittedId(): LogId = underlying.latestCommittedId()

  override def fbkvState(): Future[String] = underlying.fbkvState()

  override def disableOplogTruncation(duration: Long, id: Long): Option[Long] = {
    underlying.disableOplogTruncation(duration, id)
  }

  override def changeMembership(membershipChange: MembershipChange): Future[Result[MembershipChangeError, TermInfo]] = {
    underlying.changeMembership(membershipChange)
  }

  override def stop(): Unit = underlying.stop()
}

/**
 * FBKV_OPLOG_BYTE_LIMIT is 70% of 512 MiB: 536870912 * 0.7 = 375809638.4, truncated to 375809638
 * bytes.
 */
object PipelinedWritePersistence {
  /**
    * Default byte limit for the writes and the on disconnect operations of a batch.
    */
  final val FBKV_OPLOG_BYTE_LIMIT: Long = (512 * 1024 * 1024 * 0.7).toLong

  /**
   * The message names the call, for example "Called runOnDisconnect while batching".
   */
  case class IllegalBatchStateException(fname: String) extends IllegalStateException("Called " + fname + " while batching")
}
