/*
 * Runs one database namespace as an Akka actor that takes batches of envelopes from the throttler
 * and sends each to the admin, one-off data, persistent-client, client-management or internal
 * handler. Reads are answered here. Writes are resolved, checked and stored through an accessor,
 * then committed: triggers are queued, listens are re-checked and the change goes to the broadcast
 * queue, which answers successful writes. Persistent clients live in the shared connection map,
 * paired with client counts in the stats. Closing a client removes its listens before its saved
 * on-disconnect writes run. The summed write cost of each batch goes back to the throttler.
 */
package com.firebase.core.namespace

import java.time.Clock

import akka.actor.{ActorContext, ActorRef, Props, Terminated}
import com.firebase.core.metadata.{FreePlan, NamespaceId, NamespaceMetadata}
import com.firebase.core.namespace.access.{ClientNamespaceAccessor, NamespaceAccessor, OneOffNamespaceAccessor, PersistentNamespaceAccessor}
import com.firebase.core.namespace.client.DataClientActor
import com.firebase.core.namespace.client.DataClientActor.DataClientRef
import com.firebase.core.namespace.profiler.Profiler
import com.firebase.core.namespace.view.{BroadcastChangeData, BroadcastQueue, ViewCreator, ViewSpec}
import com.firebase.core.persistence.data.{KeyNamesValue, KeysValue, LeafNodeValue}
import com.firebase.core.security._
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.triggers.{PublishMetadata, TriggerQueue}
import com.firebase.core.util.{ClientInfo, HostInfo, QualifiedHostname}
import com.firebase.util.collections.LimitedSizeQueue
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.data.{ChangeTracker, IndexDefinition, InitialRenderable, PriorityIndex, Query, ReadContext, RenderableSnapshot, RequestContext, SnapshotNullNode, SparseSnapshotTree}
import com.firebase.util.logging.{ErrorCondition, Logging}
import com.firebase.util.misc.{FeatureFlags, MutableProvider, Protocol}
import com.firebase.util.result.{Error, Result, SideEffect, Value}

import scala.collection.immutable.ListMap
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.{Duration, DurationInt, FiniteDuration}
import scala.util.control.NonFatal

/**
 * Holds the timeouts, the starting write rate and the Props factory used to create the actor.
 */
object NamespaceActor extends Logging {

  /**
   * Idle timeout after a namespace is moved
   */
  val POST_MOVE_IDLE_TIMEOUT: FiniteDuration = 1 minute

  /**
   * Timeout for a transient pause
   */
  val TRANSIENT_PAUSE_TIMEOUT: FiniteDuration = 1 minute

  /**
   * Write rate the throttler starts with: the free plan's per-second limits.
   */
  val DEFAULT_RATE_LIMIT: WriteRateLimit = WriteRateLimit(
    FreePlan.defaultOpsPerSecond, 1.second,
    FreePlan.defaultBytesWrittenRateLimit, 1.second,
    FeatureFlags.DefaultEventBytesRateLimit.value, 1.second)

  /**
    * Returns a Props object for the [[NamespaceActor]] which defines the Actor (creation parameters, etc)
    */
  def props(metadata: MutableProvider[NamespaceMetadata],
            hostInfo: HostInfo,
            stats: NamespaceStats,
            errorCondition: ErrorCondition,
            namespace: NamespaceManager,
            stateManager: StateManager,
            opQueue: LimitedSizeQueue[ThrottledMessage],
            onDisconnectMap: OnDisconnectMap,
            persistentConnections: scala.collection.mutable.Map[ActorRef, PersistentNamespaceAccessor],
            createBroadcastQueue: (Profiler, ActorContext) => BroadcastQueue,
            createTriggerQueue: (PublishMetadata, ActorContext) => TriggerQueue,
            createProfilerQueue: ActorContext => Profiler,
            stsClient: SecureTokenServiceClient,
            crmClient: CloudResourceManagerClient,
            authTokenParser: CredentialVerifier,
            timeout: Duration = 3.hours,
            clock: Clock = Clock.systemUTC()): Props = {
    // Akka matches these arguments to the constructor by reflection, so their order and types must
    // follow the class parameters exactly, or creation fails at runtime.
    Props(classOf[NamespaceActor], metadata, hostInfo, stats, errorCondition, namespace, stateManager, opQueue,
      onDisconnectMap, persistentConnections, createBroadcastQueue, createTriggerQueue, createProfilerQueue, stsClient,
      crmClient, authTokenParser, timeout, clock)
  }
}

/**
 * The actor that owns one namespace. Messages reach it through the throttler, which hands them on
 * in batches. Reads are answered here; committed writes and new listens are answered by the
 * broadcast actor, after the listeners have been sent the change.
 */
class NamespaceActor(metadata: MutableProvider[NamespaceMetadata],
                     protected val hostInfo: HostInfo,
                     stats: NamespaceStats,
                     errorCondition: ErrorCondition,
                     namespace: NamespaceManager,
                     protected val stateManager: StateManager,
                     opQueue: LimitedSizeQueue[ThrottledMessage],
                     onDisconnectMap: OnDisconnectMap,
                     persistentConnections: scala.collection.mutable.Map[ActorRef, PersistentNamespaceAccessor],
                     createBroadcastQueue: (Profiler, ActorContext) => BroadcastQueue,
                     createTriggerQueue: (PublishMetadata, ActorContext) => TriggerQueue,
                     createProfilerQueue: ActorContext => Profiler,
                     stsClient: SecureTokenServiceClient,
                     crmClient: CloudResourceManagerClient,
                     authTokenParser: CredentialVerifier,
                     timeout: Duration,
                     clock: Clock)
    extends BatchingThrottler with MovingBehaviors with AdminBehaviors {

  /**
   * The namespace id is read from the stats object passed in, not from the metadata.
   */
  override def ns: NamespaceId = stats.ns

  override protected def nsStats: NamespaceStats = stats
  override protected def nsMetadata = metadata
  override protected def nsManager = namespace
  override protected def credentialVerifier = authTokenParser
  override protected def tokenService = stsClient
  override protected def connections = persistentConnections

  /**
   * The queue is created outside and passed in, so its size limit is set by the caller.
   */
  override protected def throttlerQueue: LimitedSizeQueue[ThrottledMessage] = opQueue

  /**
   * Fields initialise in order, so the profiler must exist before the broadcast queue below, which
   * is built with it. It is also handed to the namespace manager.
   */
  protected val profiler: Profiler = createProfilerQueue(context)
  namespace.profiler = Some(profiler)

  protected val broadcastQueue: BroadcastQueue = createBroadcastQueue(profiler, context)

  /**
   * The metadata is read once here, so the trigger queue keeps the values that were current at
   * construction.
   */
  protected val triggerQueue: TriggerQueue = createTriggerQueue(PublishMetadata(metadata.get, Some(stats)), context)

  /**
   * On-disconnect futures are completed by the persistence call itself, so they are run on the
   * actor's thread and the map is only changed there.
   */
  private[this] val onDisconnectCtx: ExecutionContext = new ExecutionContext {
    // Runs each callback at once on the calling thread, which is the actor's own thread, so
    // completed futures never touch the map from elsewhere.
    override def execute(runnable: Runnable): Unit = runnable.run()
    override def reportFailure(cause: Throwable): Unit = error("On-disconnect update failed", cause)
  }

  /**
   * One data request: who asked, through which accessor and transport, and when it was made.
   */
  private case class Request(sender: ActorRef,
                             accessor: ClientNamespaceAccessor,
                             clientInfo: ClientInfo,
                             protocol: Protocol,
                             restMetadata: Option[RestMetadata],
                             creationTime: Long) {
    /**
     * Each request gets its own context, so the rule results read after an operation belong to
     * that request alone.
     */
    val context = RequestContext(protocol = protocol)
    def creds: Credentials = accessor.currentCredentials
    /**
     * Clamped at zero. With creationTime 1000 and a clock reading 990, it gives 0, not -10.
     */
    def pendingTime: Long = math.max(0, clock.millis() - creationTime)
  }

  /**
   * Writes spend the tokens, so once they are spent the writes wait for the next tick; everything
   * else is handled at once.
   */
  override protected def isThrottled: PartialFunction[Any, Boolean] = {
    // Both the one-off and the wire forms of a write are matched, so writes are throttled the same
    // way whichever transport sent them.
    case DataRequestEnvelope(_: Write | _: BatchedWrite, _, _, _, _, _) => true
    case WireProtocolEnvelope(_: Write | _: BatchedWrite, _) => true
  }

  /**
   * The cost starts at Free and adds each message's cost. A message that throws adds nothing and
   * gets INTERNAL_ERROR, and the fold goes on with the next one.
   */
  override protected def handleBatchOfMessages(msgs: Seq[(ActorRef, Any)]): WriteCost = {
    msgs.foldLeft(WriteCost.Free) { case (cost, (ref, msg)) =>
      try {
        cost + handleMessage(ref, msg)
      } catch {
        // One failing message must not lose the rest of the batch or leave its sender waiting.
        case NonFatal(t) =>
          error(s"Failed to handle ${describe(msg)}", t)
          ref ! OperationResult.INTERNAL_ERROR
          cost
      }
    }
  }

  /**
   * Used only for log and error text: the envelope's name when it has one, otherwise the class
   * name.
   */
  private def describe(msg: Any): String = msg match {
    case env: NamespaceEnvelope => env.name
    case other => other.getClass.getSimpleName
  }

  /**
   * The order of cases matters: the admin case must come before the general DataRequestEnvelope
   * case, or GetPublicMetadata and GetRuleCoverageReport would be handled as plain data requests.
   */
  private def handleMessage(ref: ActorRef, msg: Any): WriteCost = msg match {
    // Settings and inspection reads come as data requests, but are admin behaviour too.
    case env @ (_: AdminEnvelope | _: SuperUserEnvelope | _: MetadataEnvelope |
                DataRequestEnvelope(GetPublicMetadata | GetRuleCoverageReport, _, _, _, _, _)) =>
      handleAdminEnvelope(ref, env.asInstanceOf[NamespaceEnvelope])
      WriteCost.Free
    case env @ DataRequestEnvelope(dataMsg, debugTarget, isExport, clientInfo, restMetadata, protocol) =>
      // Admin credentials are passed to the activity check, so it can treat them differently. Any
      // inactive result is sent back as the reply.
      metadata.get.checkActive(clientInfo.credentials.adminAccess.isDefined) match {
        case Some(inactive) =>
          ref ! inactive
          WriteCost.Free
        case None =>
          // A fresh accessor is built for each one-off request, so nothing carries over between
          // REST calls.
          val accessor = new OneOffNamespaceAccessor(metadata, namespace, debugTarget, isExport, Some(clientInfo), restMetadata)
          handleData(Request(ref, accessor, clientInfo, protocol, Some(restMetadata), env.creationTimeMillis), dataMsg)
      }
    case env @ WireProtocolEnvelope(wireMsg, protocol) =>
      // Wire messages are accepted only from client actors registered by addClient. The sender ref
      // is the map key.
      persistentConnections.get(ref) match {
        case Some(accessor) =>
          handleWire(Request(ref, accessor, accessor.remoteInfo, protocol, None, env.creationTimeMillis), accessor, wireMsg)
        case None =>
          ref ! InvalidOperation(s"unknown client for operation: ${env.name}")
          WriteCost.Free
      }
    case env @ ClientManagementEnvelope(newClient: NewClient, protocol) =>
      addClient(ref, newClient, protocol, env.creationTimeMillis)
      WriteCost.Free
    case ClientManagementEnvelope(CloseClient, protocol) =>
      // The client actor stops right after sending this, so nothing is answered.
      closeClient(ref, protocol)
      WriteCost.Free
    // Acts only if the client is still connected and still uses the credential that expired. A
    // timer left from a credential that was since replaced does nothing.
    case InternalEnvelope(CredentialExpired(client, credential, protocol)) =>
      persistentConnections.get(client.ref).filter(_.credentials == credential).foreach { accessor =>
        client.onAuthRevoked()
        setCredentials(accessor, Credentials.empty, protocol)
      }
      WriteCost.Free
    // This arrives because addClient watches each client actor it creates. If CloseClient already
    // removed the client, closeClient finds nothing and does nothing.
    case Terminated(clientRef) =>
      // A client actor that stopped without closing is closed here.
      closeClient(clientRef, Protocol.Unspecified)
      WriteCost.Free
    case other =>
      ref ! InvalidOperation(s"unsupported operation: ${describe(other)}")
      WriteCost.Free
  }

  private def handleData(req: Request, msg: NamespaceMessage): WriteCost = msg match {
    case Get(path, query) =>
      reply(req.sender, get(req, path, query))
      WriteCost.Free
    case GetShallow(path, query) =>
      // The key listing is done under the request's rules. Result.merge turns a failure into the
      // reply itself.
      implicit val rctx: ReadContext = ReadContext.TODO(clock)
      reply(req.sender, Result.merge(req.accessor.getKeys(path, query, req.context).map(keys => OperationSuccess(shallow(keys)))))
      WriteCost.Free
    case put: Put => write(req, put, None, put.writeOptions)
    case merge: Merge => write(req, merge, None, merge.writeOptions)
    // Only a transaction carries a precondition, and that is what routes it to the transaction
    // timing in write.
    case transaction: Transaction => write(req, transaction, Some(transaction.precondition), transaction.writeOptions)
    case other =>
      req.sender ! InvalidOperation(s"unsupported operation: ${other.name}")
      WriteCost.Free
  }

  /**
   * Handles messages that only a persistent connection can send. Anything else goes to handleData,
   * which gives a real write cost. All other branches cost nothing.
   */
  private def handleWire(req: Request, accessor: PersistentNamespaceAccessor, msg: WireProtocolMessage): WriteCost = {
    implicit val rctx: ReadContext = ReadContext.TODO(clock)
    val client = Some(req.clientInfo.profilerClientInfo)
    msg match {
      case Listen(listenSpec, hashes) =>
        listen(req, accessor, listenSpec, hashes)
      case UnListen(listenSpec) =>
        // The view is dropped only when the accessor reports that it needs removal, so a view
        // still shared with other listeners stays.
        removeViews(accessor.stopListening(listenSpec, Some(req.pendingTime), req.protocol) match {
          case ViewNeedsRemove(viewSpec) => List(viewSpec)
          case DoNotRemoveView => Nil
        })
        req.sender ! OperationResult.DEFAULT_SUCCESS
      case OnDisconnectPut(path, data) =>
        // The profiler times the call. The rules are checked first, and the entry is stored only
        // if they allow it.
        reply(req.sender, profiler.timeOnDisconnectPut(path, data.byteCount, client, req.creds, req.protocol, req.pendingTime) {
          saveOnDisconnect(req, accessor.verifyCanDoOnDisconnect(path, data, req.context))(onDisconnectMap.add(accessor, path, data)(onDisconnectCtx))
        })
      case OnDisconnectMerge(path, tree) =>
        reply(req.sender, profiler.timeOnDisconnectUpdate(path, sizesByPath(tree), tree.byteCount, client, req.creds, req.protocol, req.pendingTime) {
          saveOnDisconnect(req, accessor.verifyCanWrite(WriteData(path, tree), req.context))(onDisconnectMap.add(accessor, path, tree)(onDisconnectCtx))
        })
      case OnDisconnectCancel(path) =>
        // A cancel needs no rule check, so success is passed as the permission and no rule results
        // are reported.
        reply(req.sender, profiler.timeOnDisconnectCancel(path, client, req.creds, req.protocol, req.pendingTime) { () =>
          saveOnDisconnect(req, SideEffect.SUCCESS)(onDisconnectMap.cancel(accessor, path)(onDisconnectCtx))(_ => ())
        })
      // The reply repeats the credential data, with an expiry worked out from the namespace's
      // session length.
      case Auth(creds) =>
        setCredentials(accessor, creds, req.protocol)
        req.sender ! OperationSuccess(Map("auth" -> creds.data,
          "expires" -> creds.computeExpiration(metadata.get.sessionLengthSeconds)))
      case UnAuth() =>
        stats.logRealtimeUnauth()
        setCredentials(accessor, Credentials.empty, req.protocol)
        req.sender ! OperationResult.DEFAULT_SUCCESS
      // App Check messages are acknowledged and change nothing.
      case AppCheck(_) | UnAppCheck() =>
        req.sender ! OperationResult.DEFAULT_SUCCESS
      case other =>
        // The return is needed so that a write's cost comes back instead of falling through to
        // WriteCost.Free below.
        return handleData(req, other)
    }
    WriteCost.Free
  }

  /**
   * A query is applied the way a listen's view would render it.
   */
  private def get(req: Request, path: Path, query: Option[Query[_]]): OperationResult = {
    implicit val rctx: ReadContext = ReadContext.TODO(clock)
    profiler.timeGet(path, query, req.restMetadata, Some(req.clientInfo.profilerClientInfo), req.creds, req.protocol,
      req.creationTime, 0) { (onBytes, onRules) =>
      val result = req.accessor.getData(path, query.fold[IndexDefinition[_]](PriorityIndex)(_.index), query, req.context).map { data =>
        val rendered: InitialRenderable = query.filterNot(_.isDefault) match {
          case Some(q) => ViewCreator.create(ViewSpec(path, q), data, stats).processInitialData(data)
          case None => RenderableSnapshot.forPut(data)
        }
        onBytes(rendered.byteCount)
        OperationSuccess(rendered)
      }
      onRules(req.context.getRuleResults())
      Result.merge(result)
    }
  }

  /**
   * Children are listed as name -> true; a leaf is its value.
   */
  private def shallow(keys: KeysValue): Any = keys match {
    case KeyNamesValue(names) => ListMap(names.map(_ -> true).toSeq: _*)
    case LeafNodeValue(leaf) => leaf
    case _ => SnapshotNullNode
  }

  /**
   * Builds a tree of byte counts keyed by each written child path, which the profiler uses for
   * update and on-disconnect-merge timings.
   */
  private def sizesByPath(tree: SparseSnapshotTree): LeafTree[Long] =
    LeafTree.fromLeaves(tree.iterator.map(pathed => pathed.path -> pathed.snap.byteCount))

  /**
   * The returned cost stays Free unless the store succeeds. It is set inside run only after
   * putData succeeds, so denied or failed writes use no write budget.
   */
  private def write(req: Request, write: Write, precondition: Option[Precondition], writeOptions: WriteOptions): WriteCost = {
    implicit val rctx: ReadContext = ReadContext.TODO(clock)
    val path = write.writeData.path
    // Server values are resolved against the stored data, so rules and listeners see real values.
    val resolved = req.accessor.resolveDeferredValueTree(req.context, write.writeData.sparse, namespace.dataPersistence,
      new ChangeTracker)
    // If the resolved tree has nothing at the write path, the original unresolved leaf is written
    // instead.
    val data = WriteData(path, resolved.getSparseTreeForPath(path).getOrElse(write.writeData.leaf))
    val client = Some(req.clientInfo.profilerClientInfo)
    val bytes = data.leaf.byteCount
    var cost = WriteCost.Free

    def run(onRules: Profiler.OnSecRuleResults): OperationResult = {
      val result = req.accessor.putData(data, req.context, precondition, writeOptions).flatMap { success =>
        cost = WriteCost(success.cost, success.changedData.byteCount, success.payloadBytes)
        commit(path, success, req.context) { change =>
          broadcastQueue.broadcastUpdate(req.sender, Some(req.clientInfo), req.creds, req.protocol, path, change, data.leaf)
        }
      }
      // Rule results are reported even when putData failed, so denials are profiled too.
      onRules(req.context.getRuleResults())
      Result.merge(result.map(_ => OperationSuccess(data.leaf)))
    }

    // The precondition is tested first, so a transaction is timed as a transaction even though it
    // is also a write. Only a plain merge takes the update timing, and everything else counts as a
    // put.
    val result = (write, precondition) match {
      case (_, Some(condition)) =>
        profiler.timeTransaction(path, bytes, condition, req.restMetadata, client, req.creds, req.protocol, req.pendingTime)(run)
      case (_: Merge, None) =>
        profiler.timeHandleUpdate(path, sizesByPath(data.leaf), bytes, req.restMetadata, client, req.creds, req.protocol,
          req.pendingTime)(run)
      case _ =>
        profiler.timeHandlePut(path, bytes, req.restMetadata, client, req.creds, req.protocol, req.pendingTime)(run)
    }
    // A committed write is answered by the broadcast actor, once its listeners have the change.
    if (!result.isInstanceOf[OperationSuccess]) reply(req.sender, result)
    // The cost set inside run is read only after the profiler call above, which runs it.
    cost
  }

  /**
   * After a write is stored: its function triggers are queued, listens whose rules read the changed
   * data are re-checked, and the change goes to the broadcast actor for the listeners.
   */
  private def commit(path: Path, success: PutSuccess, requestContext: RequestContext)
                    (broadcast: BroadcastChangeData => Unit)
                    (implicit rctx: ReadContext): SideEffect[OperationFailure] = {
    // Triggers are queued only when the store produced function payloads. This actor is passed
    // along with them.
    if (success.functionPayloads.nonEmpty) triggerQueue.triggerFunctions(success.functionPayloads, self)
    // Listens whose rules now refuse the changed data are removed before the change goes out, so
    // they never receive it.
    removeViews(namespace.reevaluateSecurityForChange(path, success.changedData, requestContext))
    // The broadcast runs only when broadcast data is produced. If it is not, the error becomes the
    // commit result and no listener is notified.
    namespace.getBroadcastDataForChange(path, success.changedData, success.maybeExistingData).map {
      case (cacheData, listenerTree) => broadcast(BroadcastChangeData(success.changedData, cacheData, listenerTree))
    }
  }

  /**
   * A successful listen is answered by the broadcast queue along with its first data. Only a
   * failure is answered here.
   */
  private def listen(req: Request, accessor: PersistentNamespaceAccessor, listenSpec: ListenSpec, hashes: ListenHash)
                    (implicit rctx: ReadContext): Unit =
    accessor.startListening(listenSpec, req.context) match {
      case Value(IndexedInitialData(data, listener)) =>
        broadcastQueue.notifyOfNewListen(req.sender, listenSpec, listener, hashes, data, req.context, req.clientInfo,
          req.creds, req.protocol, req.creationTime, 0)
      // Without an index the client is served the whole location and told so.
      case Value(UnIndexedInitialData(data, fallback)) =>
        broadcastQueue.notifyOfUnspecifiedIndexListen(req.sender, UnTaggedListen(ViewSpec(listenSpec.path)), fallback,
          hashes, data, req.context, req.clientInfo, req.creds, req.protocol, listenSpec, req.creationTime, 0)
      case Error(failure) =>
        reply(req.sender, failure)
    }

  /**
   * The save is passed by name, so it runs only when the rules allowed it. The actor blocks for up
   * to the dispatcher's maximum wait. A timeout throws, and handleBatchOfMessages then answers
   * INTERNAL_ERROR.
   */
  private def saveOnDisconnect(req: Request, allowed: SideEffect[OperationFailure])(save: => Future[OperationResult])
                              (onRules: Profiler.OnSecRuleResults): OperationResult = {
    val result = allowed match {
      case Value(_) => Await.result(save, NamespaceDispatcher.MAX_AWAIT_DURATION)
      case Error(failure) => failure
    }
    onRules(req.context.getRuleResults())
    result
  }

  private def setCredentials(accessor: PersistentNamespaceAccessor, creds: Credentials, protocol: Protocol): Unit = {
    implicit val rctx: ReadContext = ReadContext.TODO(clock)
    val wasForge = accessor.isForge
    // The expiry callback only sends a message to this actor, so the expiry itself is handled on
    // the actor thread through handleMessage.
    accessor.setCredentials(creds, Some(metadata.get.sessionLengthSeconds),
      () => self ! InternalEnvelope(CredentialExpired(accessor.client, creds, protocol)))
    // The client counts must be given back under the kind they were taken as.
    if (wasForge != accessor.isForge) {
      // For example, a forge client that authenticates as a normal user drops the forge count by
      // one and raises the normal count by one.
      stats.decrementClientCount(wasForge)
      stats.incrementClientCount(accessor.isForge)
    }
    // Existing listens are re-checked under the new credentials, and those no longer allowed are
    // removed.
    removeViews(accessor.reevaluateListens(RequestContext(protocol = protocol)))
    // Saved on-disconnect writes are moved to the new credentials before the next message is
    // handled.
    Await.result(onDisconnectMap.updateCredential(accessor)(onDisconnectCtx), NamespaceDispatcher.MAX_AWAIT_DURATION)
  }

  private def addClient(ref: ActorRef, newClient: NewClient, protocol: Protocol, creationTime: Long): Unit = {
    val clientInfo = newClient.outbound.clientInfo
    // Unlike data requests, no admin exception is passed, so an inactive namespace refuses every
    // new client.
    metadata.get.checkActive(false) match {
      case Some(inactive) =>
        ref ! inactive
      case None =>
        // A test ref is used as given and is neither created nor watched, so no Terminated message
        // will come for it.
        val clientRef = newClient.testClientRef.getOrElse(context.watch(context.actorOf(DataClientActor.props(stats,
          metadata.get.project.value, self, newClient.outbound, crmClient, AuthMetadataProvider(metadata, stsClient),
          authTokenParser))))
        val accessor = new PersistentNamespaceAccessor(namespace, metadata, new DataClientRef(clientRef, clientInfo),
          clientInfo, newClient.isForgeReferrer)
        // The client's actor ref is the key that wire messages and Terminated are later looked up
        // by.
        persistentConnections(clientRef) = accessor
        stats.incrementClientCount(accessor.isForge)
        // The connect is logged with the time since the envelope was created.
        profiler.logConcurrentConnect(clientInfo.profilerClientInfo, None, protocol, clock.millis() - creationTime,
          OperationResult.DEFAULT_SUCCESS)
        ref ! OperationSuccess(clientRef)
    }
  }

  /**
   * remove returns nothing for an unknown or already closed client, so a second close is a no-op
   * and the counts are not lowered twice.
   */
  private def closeClient(ref: ActorRef, protocol: Protocol): Unit =
    persistentConnections.remove(ref).foreach { accessor =>
      // Its listens go first, so the client is not sent its own on-disconnect writes.
      removeViews(accessor.dispose(protocol))
      runOnDisconnect(accessor, protocol)
      stats.decrementClientCount(accessor.isForge)
      profiler.logConcurrentDisconnect(accessor.remoteInfo.profilerClientInfo, accessor.credentials, protocol, 0)
    }

  /**
   * Writes what the client saved for its disconnect, as far as its rules still allow.
   */
  private def runOnDisconnect(accessor: PersistentNamespaceAccessor, protocol: Protocol): Unit = {
    implicit val rctx: ReadContext = ReadContext.TODO(clock)
    val requestContext = RequestContext(protocol = protocol)
    onDisconnectMap.runOnDisconnect(accessor, requestContext) { tree =>
      profiler.timeOnDisconnectRun(tree.byteCount, accessor.clientInfo, accessor.credentials, protocol) { onRules =>
        // Triggers stay enabled, so on-disconnect writes fire functions like any other write.
        val result = accessor.putData(WriteData(Nil, tree), requestContext, None, WriteOptions(None, disableTriggers = false))
          .flatMap(success => commit(Nil, success, requestContext)(broadcastQueue.broadcastDisconnect))
        onRules(requestContext.getRuleResults())
        result match {
          case Value(_) => OperationSuccess(tree)
          case Error(failure) =>
            warn(s"On-disconnect write failed: $failure")
            failure
        }
      }
    }
  }

  /**
   * Sent when the throttler's queue is full, in place of handling the message.
   */
  override protected def handleOverCapacityMessage(ref: ActorRef): Unit =
    ref ! TooManyRequests

  override protected def shutdownNamespaceResources(): Unit =
    namespace.disablePersistence(onDisconnectMap)

  /**
   * Points every connected client at resetTarget and forgets it, then runs its saved on-disconnect
   * writes when asked to.
   */
  override protected def clearConnections(resetTarget: QualifiedHostname, runOnDisconnects: Boolean): Unit = {
    persistentConnections.values.foreach { accessor =>
      accessor.client.onReset(resetTarget)
      removeViews(accessor.dispose(Protocol.Unspecified))
      if (runOnDisconnects) runOnDisconnect(accessor, Protocol.Unspecified)
    }
    persistentConnections.clear()
    stats.zeroClientCounts()
  }

  // Runs during construction, so throttling starts at the free plan's limits from the first
  // message.
  startThrottling(NamespaceActor.DEFAULT_RATE_LIMIT)
}
