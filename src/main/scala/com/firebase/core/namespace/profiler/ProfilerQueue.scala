package com.firebase.core.namespace.profiler

import java.time.Clock
import java.time.Clock.systemUTC
import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.{ActorContext, ActorRef}
import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.core.namespace
import com.firebase.core.namespace._
import com.firebase.core.security.{CALEnablementClient, Credentials, DummyCALEnablementClient, TokenServiceClient}
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.util.{CorkedQueue, ProfilerClientInfo}
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.data.{Query, RuleResult}
import com.firebase.util.logging.Logging
import com.firebase.util.misc._

import scala.collection.mutable
import scala.concurrent.ExecutionContext

object ProfilerActorBasedQueue {

  /**
    * A factory lazily constructing the underlying profiler actor
    *
    * @param metadata The metadata
    * @param stsClient The client through which Firebase Auth tokens can be validated
    * @param calEnablementClient a client through which we can interact with the cloud config service
    * @param nsStats the namespace stats
    * @return a function building a lazily initialised profiler queue factory from the actor context
    */
  def factoryWithActorContext(metadata: MutableProvider[NamespaceMetadata],
                              stsClient: TokenServiceClient,
                              calEnablementClient: CALEnablementClient,
                              nsStats: NamespaceStats): ActorContext => ProfilerActorBasedQueue.Factory =
    // Each call with an actor context builds a separate factory, with its own flag and its own
    // lazily created actor.
    context => new ProfilerActorBasedQueue.Factory {
      // One flag shared by the actor and every queue built by this factory. Queues read it on each
      // send, so turning it on makes all of them start forwarding at once, even when cloud logging
      // is off.
      private val profilerHasListeners = new AtomicBoolean
      // Lazy so the profiler actor is only created when the first queue is built, and only once
      // per factory. Each queue built here shares this one actor, and creating a second child with
      // the same name "profiler" in the same context would fail in Akka.
      private lazy val profilerActor = context actorOf (ProfilerActor.props(
        profilerHasListeners,
        mutable.Set(),
        metadata,
        stsClient,
        calEnablementClient,
        nsStats
      ), "profiler")

      /** Builds an operation queue */
      override def createQueue(clock: Clock = systemUTC) =
        new ProfilerQueue(profilerActor, metadata, nsStats, profilerHasListeners)(clock)

      /** Builds a corked queue. */
      override def createCorkedQueue(clock: Clock = systemUTC) =
        // The corked queue runs on the actor context's dispatcher, not on a caller-supplied
        // ExecutionContext.
        new CorkedProfilerQueue(profilerActor, metadata, nsStats, profilerHasListeners, context.dispatcher)(clock)

      /** Builds an async corked queue. */
      override def createCorkedAsyncQueue(ctx: ExecutionContext, clock: Clock = systemUTC) =
        // Here the ExecutionContext comes from the caller, unlike the corked queue, which uses the
        // context dispatcher.
        new AsyncProfilerQueue(profilerActor, metadata, nsStats, profilerHasListeners)(ctx, clock)
    }

  /**
   * Builds queues that all forward to one shared profiler actor and one shared listeners flag.
   */
  trait Factory {

    def createQueue(clock: Clock = systemUTC): ProfilerQueue

    def createCorkedQueue(clock: Clock = systemUTC): CorkedProfilerQueue

    def createCorkedAsyncQueue(ctx: ExecutionContext, clock: Clock = systemUTC): CorkedAsyncProfiler
  }
}

object Profiler {
  /**
   * Out callback through which an operation reports how many bytes it serialized.
   */
  type ByteNotifier = (Long) => Unit
  /**
   * Out callback through which an operation reports how many listeners it updated.
   */
  type UpdatedNotifier = (Int) => Unit
  /**
   * Out callback through which an operation reports the security rule results from its evaluation.
   */
  type OnSecRuleResults = (Seq[RuleResult]) => Unit

  /**
   * Time spent waiting before execution: now minus creation minus execution, never negative. For
   * example, now 10000, creationTime 9000 and executionTime 300 give 700. If executionTime covers
   * more than the elapsed time, the result is 0. The queue methods call this without an implicit
   * Clock in scope, so the systemUTC default applies to them, not the queue's clock.
   */
  def computePendingTimeWithClock(creationTime: Long, executionTime: Long)(implicit clock: Clock = systemUTC): Long =
    Math.max(clock.millis() - creationTime - executionTime, 0)
}

/**
 * Operations come in REST and realtime variants. The handle/get/transaction entry points choose
 * between them based on whether RestMetadata is present.
 */
trait Profiler {

  // Concurrent
  def logConcurrentConnect(clientInfo: ProfilerClientInfo, credentials: Option[Credentials], protocol: Protocol, pendingTime: Long, result: OperationResult)

  /**
   * Unlike connect, disconnect requires credentials and records no result.
   */
  def logConcurrentDisconnect(clientInfo: ProfilerClientInfo, credentials: Credentials, protocol: Protocol, pendingTime: Long)

  // Reads
  def timeGet(path: Path,
              query: Option[Query[_]],
              restMetadata: Option[RestMetadata],
              clientInfo: Option[ProfilerClientInfo],
              credentials: Credentials,
              protocol: Protocol,
              creationTime: Long,
              prevExecutionTime: Long)
             (f: (Profiler.ByteNotifier, Profiler.OnSecRuleResults) => OperationResult): OperationResult =
  // RestMetadata being present is what selects the REST variant. Without it, the call is recorded
  // as a realtime read.
  restMetadata match {
    case Some(restMd) => timeRestGet(path, query, restMd, clientInfo, credentials, protocol, creationTime, prevExecutionTime)(f)
    case None => timeRealtimeGet(path, query, clientInfo, credentials, protocol, creationTime, prevExecutionTime)(f)
  }

  def timeRestGet(path: Path,
                  query: Option[Query[_]],
                  restMetadata: RestMetadata,
                  clientInfo: Option[ProfilerClientInfo],
                  credentials: Credentials,
                  protocol: Protocol,
                  creationTime: Long,
                  prevExecutionTime: Long)
                 (f: (Profiler.ByteNotifier, Profiler.OnSecRuleResults) => OperationResult): OperationResult

  def timeRealtimeGet(path: Path,
                      query: Option[Query[_]],
                      clientInfo: Option[ProfilerClientInfo],
                      credentials: Credentials,
                      protocol: Protocol,
                      creationTime: Long,
                      prevExecutionTime: Long)
                     (f: (Profiler.ByteNotifier, Profiler.OnSecRuleResults) => OperationResult): OperationResult

  // Writes
  def timeHandlePut(path: Path,
                    bytes: Long,
                    restMetadata: Option[RestMetadata],
                    clientInfo: Option[ProfilerClientInfo],
                    credentials: Credentials,
                    protocol: Protocol,
                    pendingTime: Long)
                   (f: Profiler.OnSecRuleResults => OperationResult): OperationResult =
  // RestMetadata being present selects the REST write. Otherwise the put is recorded as a realtime
  // write.
  restMetadata match {
    case Some(restMd) => timeRestPut(path, bytes, restMd, clientInfo, credentials, protocol, pendingTime)(f)
    case None => timeRealtimePut(path, bytes, clientInfo, credentials, protocol, pendingTime)(f)
  }

  def timeRestPut(path: Path,
                  bytes: Long,
                  restMetadata: RestMetadata,
                  clientInfo: Option[ProfilerClientInfo],
                  credentials: Credentials,
                  protocol: Protocol,
                  pendingTime: Long)
                 (f: Profiler.OnSecRuleResults => OperationResult): OperationResult

  def timeRealtimePut(path: Path,
                      bytes: Long,
                      clientInfo: Option[ProfilerClientInfo],
                      credentials: Credentials,
                      protocol: Protocol,
                      pendingTime: Long)
                     (f: Profiler.OnSecRuleResults => OperationResult): OperationResult

  // Updates
  def timeHandleUpdate(path: Path,
                       subPaths: LeafTree[Long],
                       bytes: Long,
                       restMetadata: Option[RestMetadata],
                       clientInfo: Option[ProfilerClientInfo],
                       credentials: Credentials,
                       protocol: Protocol,
                       pendingTime: Long)
                      (f: Profiler.OnSecRuleResults => OperationResult): OperationResult =
    // RestMetadata being present selects the REST update. Otherwise the update is recorded as a
    // realtime update.
    restMetadata match {
      case Some(restMd) => timeRestUpdate(path, subPaths, bytes, restMd, clientInfo, credentials, protocol, pendingTime)(f)
      case None => timeRealtimeUpdate(path, subPaths, bytes, clientInfo, credentials, protocol, pendingTime)(f)
    }

  def timeRestUpdate(path: Path,
                     subPaths: LeafTree[Long],
                     bytes: Long,
                     restMetadata: RestMetadata,
                     clientInfo: Option[ProfilerClientInfo],
                     credentials: Credentials,
                     protocol: Protocol,
                     pendingTime: Long)
                    (f: Profiler.OnSecRuleResults => OperationResult): OperationResult

  def timeRealtimeUpdate(path: Path,
                         subPaths: LeafTree[Long],
                         bytes: Long,
                         clientInfo: Option[ProfilerClientInfo],
                         credentials: Credentials,
                         protocol: Protocol,
                         pendingTime: Long)
                        (f: Profiler.OnSecRuleResults => OperationResult): OperationResult

  // Transactions
  def timeTransaction(path: Path,
                      bytes: Long,
                      precondition: Precondition,
                      restMetadata: Option[RestMetadata],
                      clientInfo: Option[ProfilerClientInfo],
                      credentials: Credentials,
                      protocol: Protocol,
                      pendingTime: Long)
                     (f: Profiler.OnSecRuleResults => OperationResult): OperationResult =
    // RestMetadata being present selects the REST transaction. Otherwise it is recorded as a
    // realtime transaction.
    restMetadata match {
      case Some(restMd) =>
        timeRestTransaction(path, bytes, precondition, restMd, clientInfo, credentials, protocol, pendingTime)(f)
      case None =>
        timeRealtimeTransaction(path, bytes, precondition, clientInfo, credentials, protocol, pendingTime)(f)
    }

  def timeRestTransaction(path: Path,
                          bytes: Long,
                          precondition: Precondition,
                          restMetadata: RestMetadata,
                          clientInfo: Option[ProfilerClientInfo],
                          credentials: Credentials,
                          protocol: Protocol,
                          pendingTime: Long)
                         (f: Profiler.OnSecRuleResults => OperationResult): OperationResult

  def timeRealtimeTransaction(path: Path,
                              bytes: Long,
                              precondition: Precondition,
                              clientInfo: Option[ProfilerClientInfo],
                              credentials: Credentials,
                              protocol: Protocol,
                              pendingTime: Long)
                             (f: Profiler.OnSecRuleResults => OperationResult): OperationResult

  // Listens
  def logHandleListen(listenSpec: ListenSpec,
                      startTime: Long,
                      bytes: Long,
                      unIndexed: Boolean,
                      clientInfo: ProfilerClientInfo,
                      credentials: Credentials,
                      protocol: Protocol,
                      ruleResults: Seq[RuleResult],
                      creationTime: Long,
                      prevExecutionTime: Long,
                      result: OperationResult)

  def logHandleUnlisten(path: Path,
                        clientInfo: Option[ProfilerClientInfo],
                        credentials: Credentials,
                        protocol: Protocol,
                        pendingTime: Option[Long],
                        result: OperationResult)

  /**
   * The operation gets two out callbacks, for updated listener count and bytes serialized, which
   * are read after it returns.
   */
  def timeNotifyOfUpdate(clientInfo: Option[ProfilerClientInfo],
                         credentials: Credentials,
                         protocol: Protocol,
                         path: Path)(f: (Profiler.UpdatedNotifier, Profiler.ByteNotifier) => OperationResult): OperationResult

  // On disconnect
  def timeOnDisconnectPut(path: Path,
                          bytes: Long,
                          clientInfo: Option[ProfilerClientInfo],
                          credentials: Credentials,
                          protocol: Protocol,
                          pendingTime: Long)
                         (f: Profiler.OnSecRuleResults => OperationResult): OperationResult

  def timeOnDisconnectUpdate(path: Path,
                             update: LeafTree[Long],
                             bytes: Long,
                             clientInfo: Option[ProfilerClientInfo],
                             credentials: Credentials,
                             protocol: Protocol,
                             pendingTime: Long)
                            (f: Profiler.OnSecRuleResults => OperationResult): OperationResult

  def timeOnDisconnectCancel(path: Path,
                             clientInfo: Option[ProfilerClientInfo],
                             credentials: Credentials,
                             protocol: Protocol,
                             pendingTime: Long)(f: () => OperationResult): OperationResult

  def timeOnDisconnectRun(bytes: Long,
                          clientInfo: Option[ProfilerClientInfo],
                          credentials: Credentials,
                          protocol: Protocol)(f: Profiler.OnSecRuleResults => OperationResult): OperationResult

  // Listen cleanup
  def closeAllListeners()
}

// A profiler which queues operations in a corked queue and flushes them to the profiler actor
class CorkedProfilerQueue(override protected val ref: ActorRef,
                          override protected val metadata: MutableProvider[NamespaceMetadata],
                          override protected val nsStats: NamespaceStats,
                          override protected val profilerHasListeners: AtomicBoolean,
                          ec: ExecutionContext)(implicit c: Clock)
  extends CorkedQueue[ProfilerActorMessage] (ec)
    with ProfilerActorBasedQueue
    with Logging {

  /**
   * Overrides the trait's systemUTC default, so message timestamps follow the injected clock.
   */
  override val clock = c

  /**
   * The gate is checked when the message is flushed, not when it was queued. Messages that flush
   * while cloud logging is off and no listeners exist are dropped, even if the gate was open when
   * they were recorded.
   */
  override protected def flush(result: ProfilerActorMessage, flushError: Option[Throwable]) {
    // The messages below are only sent when cloud logging is on or the profiler has listeners.
    if (metadata.get.needsCloudLogging || profilerHasListeners.get())
      // A failed flush reports operation messages as internal errors
      flushError match {
        // On a flush error, operation messages are still sent, but their result is replaced with
        // INTERNAL_ERROR whatever the operation returned. Other messages, such as
        // RemoveAllListeners, go through unchanged.
        case Some(_) => result match {
          case opmsg: ProfilerOperationMessage =>
            ref ! opmsg.copy(result = Some(namespace.OperationResult.INTERNAL_ERROR))
          // Non-operation messages have no result field and are forwarded unchanged.
          case msg => ref ! msg
        }
        case None => ref ! result
      }
  }

  /**
   * Operations whose result is OperationSimulated are only written to the info log and never
   * handed to logResult. Messages without a result, and non-operation messages, always go to
   * logResult.
   */
  override protected def logOp(msg: ProfilerActorMessage) {
    msg match {
      case opmsg: ProfilerOperationMessage =>
        opmsg.result match {
          case Some(OperationSimulated) => info(s"ignoring simulated operation in the profiler: ${opmsg}")
          case _ => logResult(msg)
        }
      case _ => logResult(msg)
    }
  }
}

object ProfilerQueue {
  type Factory = ActorContext => Profiler

  /**
   * Builds a queue to the "profiler" child of the context, creating the child on first use. No CAL
   * enablement client is given here, so the actor never requires cloud audit logs.
   */
  def apply(context: ActorContext,
            profilerHasListeners: AtomicBoolean,
            metadata: MutableProvider[NamespaceMetadata],
            stsClient: TokenServiceClient,
            nsStats: NamespaceStats): ProfilerQueue = {
    val ref = context.child("profiler").getOrElse {
      context.actorOf(ProfilerActor.props(profilerHasListeners, mutable.Set(), metadata, stsClient,
        new DummyCALEnablementClient(readLogsRequired = false, writeLogsRequired = false), nsStats), "profiler")
    }
    new ProfilerQueue(ref, metadata, nsStats, profilerHasListeners)(systemUTC)
  }
}

// A profiler which sends operations straight to the profiler actor, when enabled
class ProfilerQueue(override protected val ref: ActorRef,
                    override protected val metadata: MutableProvider[NamespaceMetadata],
                    override protected val nsStats: NamespaceStats,
                    override protected val profilerHasListeners: AtomicBoolean)(implicit c: Clock)
  extends ProfilerActorBasedQueue {

  /**
   * Overrides the trait's systemUTC default, so message timestamps follow the injected clock.
   */
  override val clock = c

  /**
   * No simulated-operation filter here: every message is sent at once, subject only to the gate in
   * sendOpIfEnabled.
   */
  override protected def logOp(msg: ProfilerActorMessage) {
    sendOpIfEnabled(msg)
  }
}

/**
 * A Profiler which sends profile messages to a sink.
 */
trait ProfilerActorBasedQueue extends Profiler {

  protected val ref: ActorRef

  protected val metadata: Provider[NamespaceMetadata]

  protected val nsStats: NamespaceStats

  protected val profilerHasListeners: AtomicBoolean

  protected def logOp(msg: ProfilerActorMessage)

  /**
   * Both conditions are read on every call. The metadata is fetched fresh, so a change in cloud
   * logging takes effect on the next message without rebuilding the queue.
   */
  protected def sendOpIfEnabled(msg: ProfilerActorMessage) {
    if (metadata.get.needsCloudLogging || profilerHasListeners.get()) {
      ref ! msg
    }
  }

  /**
   * Default used when a subclass does not override it. It only sets the timestamp field, not
   * pending time.
   */
  val clock: Clock = systemUTC

  /**
   * Records concurrent connects
   *
   * @param client The client connecting
   * @param credentials The client's credentials
   * @param protocol The connection's protocol
   * @param result The result of the connect
   */
  override def logConcurrentConnect(client: ProfilerClientInfo,
                                    credentials: Option[Credentials],
                                    protocol: Protocol,
                                    pendingTime: Long,
                                    result: OperationResult) {
    // A connect without credentials is recorded with Credentials.empty, so the message always has
    // credentials.
    logOp(ProfilerOperationMessage(
      name = VisibleProfilerOperationName.CONCURRENT_CONNECT,
      metadata = metadata.get,
      nsStats = nsStats,
      timestamp = clock.millis(),
      credentials = credentials.getOrElse(Credentials.empty),
      protocol = protocol,
      client = Some(client),
      pendingTime = Some(pendingTime),
      result = Some(result)
    ))
  }

  /**
   * Records concurrent disconnects
   *
   * @param client The client disconnecting
   * @param credentials The client's credentials
   * @param protocol The connection's protocol
   */
  override def logConcurrentDisconnect(client: ProfilerClientInfo,
                                       credentials: Credentials,
                                       protocol: Protocol,
                                       pendingTime: Long) {
    logOp(ProfilerOperationMessage(
      name = VisibleProfilerOperationName.CONCURRENT_DISCONNECT,
      metadata = metadata.get,
      nsStats = nsStats,
      timestamp = clock.millis(),
      credentials = credentials,
      protocol = protocol,
      client = Some(client),
      pendingTime = Some(pendingTime)
    ))
  }

  /**
   * Runs and records the passed read operation. Note that the passed operation's arguments are lambdas designed to
   * pipe back information to the caller ("out" parameters)
   *
   * @param path      The path for which to get data
   * @param clientInfo The client requesting the operation, if it should be sent to the client
   * @param credentials The client's credentials
   * @param protocol  The protocol of the operation
   */
  override def timeRealtimeGet(path: Path,
                               query: Option[Query[_]],
                               clientInfo: Option[ProfilerClientInfo],
                               credentials: Credentials,
                               protocol: Protocol,
                               creationTime: Long,
                               prevExecutionTime: Long)
                              (f: (Profiler.ByteNotifier, Profiler.OnSecRuleResults) => OperationResult) = {
    // The operation reports bytes and rule results through these two callbacks. Whatever it last
    // reported is read when the message is built. If it never calls them, the message carries 0
    // bytes and no rule results.
    var outBytesSerialized = 0L
    var outRuleResults = Seq[RuleResult]()
    val querySet = extractQuerySet(query)
    // prevExecutionTime is handed to OpRecorder with the operation. The time given to the callback
    // is used both as millis and to compute pending time from creationTime.
    OpRecorder.timeOperationWith(prevExecutionTime, f(
      { bytesSer => outBytesSerialized = bytesSer },
      resultsOut => outRuleResults = resultsOut
    ), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.REALTIME_READ,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          ruleResults = outRuleResults,
          client = clientInfo,
          path = Some(path),
          querySet = Some(querySet),
          pendingTime = Some(Profiler.computePendingTimeWithClock(creationTime, time)),
          millis = Some(time),
          bytes = Some(outBytesSerialized),
          result = Some(result)
        ))
    })
  }

  /**
   * Runs and records the passed write operation
   *
   * @param path        The path to which to write data
   * @param bytes       The number of bytes being written (for stats purposes)
   * @param clientInfo The client requesting the operation, if it should be sent to the client
   * @param credentials The client's credentials
   * @param protocol    The connection protocol of the operation
   */
  override def timeRealtimePut(path: Path,
                               bytes: Long,
                               clientInfo: Option[ProfilerClientInfo],
                               credentials: Credentials,
                               protocol: Protocol,
                               pendingTime: Long)
                              (f: Profiler.OnSecRuleResults => OperationResult) = {
    var outRuleResults = Seq[RuleResult]()
    // The rule-results callback may be called by the operation. The last value it received is what
    // the message carries, and it stays empty if it is never called.
    OpRecorder.timeOperation(f((resultsOut) => outRuleResults = resultsOut), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.REALTIME_WRITE,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          ruleResults = outRuleResults,
          client = clientInfo,
          path = Some(path),
          pendingTime = Some(pendingTime),
          bytes = Some(bytes),
          millis = Some(time),
          result = Some(result)
        ))
    })
  }

  /**
   * Runs and records the passed update operation
   *
   * @param path        The path to which to write data
   * @param subPaths    The sub-paths which are being written to
   * @param bytes       The number of bytes being written (for stats purposes)
   * @param clientInfo The client requesting the operation, if it should be sent to the client
   * @param credentials The client's credentials
   * @param protocol    The connection protocol of the operation
   */
  override def timeRealtimeUpdate(path: Path,
                                  subPaths: LeafTree[Long],
                                  bytes: Long,
                                  clientInfo: Option[ProfilerClientInfo],
                                  credentials: Credentials,
                                  protocol: Protocol,
                                  pendingTime: Long)
                                 (f: Profiler.OnSecRuleResults => OperationResult) = {
    // Same out-parameter rule as the other writes: rule results default to empty if the operation
    // never reports them.
    var outRuleResults = Seq[RuleResult]()
    OpRecorder.timeOperation(f((resultsOut) => outRuleResults = resultsOut), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.REALTIME_UPDATE,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          ruleResults = outRuleResults,
          client = clientInfo,
          path = Some(path),
          subPaths = Some(subPaths),
          pendingTime = Some(pendingTime),
          bytes = Some(bytes),
          millis = Some(time),
          result = Some(result)
        ))
    })
  }

  /**
   * Runs and records the passed transaction operation
   *
   * @param path        The path at which to run the transaction
   * @param bytes       The number of bytes being sent for the new value (for stats purposes)
   * @param clientInfo The client requesting the operation, if it should be sent to the client
   * @param credentials The client's credentials
   * @param protocol    The connection protocol of the operation
   */
  override def timeRealtimeTransaction(path: Path,
                                       bytes: Long,
                                       precondition: Precondition,
                                       clientInfo: Option[ProfilerClientInfo],
                                       credentials: Credentials,
                                       protocol: Protocol,
                                       pendingTime: Long)
                                      (f: Profiler.OnSecRuleResults => OperationResult) = {
    // Rule results default to empty if the operation never reports them. The precondition is
    // recorded as given.
    var outRuleResults = Seq[RuleResult]()
    OpRecorder.timeOperation(f((resultsOut) => outRuleResults = resultsOut), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.REALTIME_TRANSACTION,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          ruleResults = outRuleResults,
          client = clientInfo,
          path = Some(path),
          precondition = Some(precondition),
          pendingTime = Some(pendingTime),
          bytes = Some(bytes),
          millis = Some(time),
          result = Some(result)
        ))
    })
  }

  /**
   * Records listen handling
   *
   * @param listenSpec The listen spec
   * @param startTime The time at which the query actually started being executed (possibly different from when
   *                  the listen was received)
   * @param bytes The number of bytes read in the course of the listen (for stats purposes)
   * @param unIndexed Whether the listen was unindexed
   * @param clientInfo The client associated with the listen
   * @param credentials The client's credentials
   * @param protocol The connection's protocol
   * @param ruleResults Any rule evaluation metadata to report
   * @param result The result of the operation
   */
  def logHandleListen(listenSpec: ListenSpec,
                      startTime: Long,
                      bytes: Long,
                      unIndexed: Boolean,
                      clientInfo: ProfilerClientInfo,
                      credentials: Credentials,
                      protocol: Protocol,
                      ruleResults: Seq[RuleResult],
                      creationTime: Long,
                      prevExecutionTime: Long,
                      result: OperationResult) {
    // The recorded path is taken from the listen spec, not passed separately.
    val path = listenSpec.path
    // This uses System.currentTimeMillis, not the queue's clock, and adds time already spent
    // before startTime. For example, startTime 1000, now 1250 and prevExecutionTime 50 give 300.
    // That 300 is then taken out of the pending time.
    val executionTime = System.currentTimeMillis() - startTime + prevExecutionTime
    val pendingTime = Profiler.computePendingTimeWithClock(creationTime, executionTime)
    // A single query yields a one-element set, and a compound query yields all of its queries. Any
    // other view key is logged with an empty set, not None.
    val querySet: view.QuerySet = listenSpec.viewSpec.toViewKey match {
      // The single query becomes the only member of the set.
      case view.SingleQuery(query) => Set(query)
      case view.CompoundQuery(queries) => queries
      case _ => Set()
    }
    logOp(ProfilerOperationMessage(
      name = VisibleProfilerOperationName.LISTENER_LISTEN,
      metadata = metadata.get,
      nsStats = nsStats,
      timestamp = clock.millis(),
      credentials = credentials,
      protocol = protocol,
      ruleResults = ruleResults,
      client = Some(clientInfo),
      path = Some(path),
      querySet = Some(querySet),
      unIndexed = Some(unIndexed),
      pendingTime = Some(pendingTime),
      millis = Some(executionTime),
      bytes = Some(bytes),
      result = Some(result)
    ))
  }

  /**
   * Records receipt and handling of a broadcast message from another DB server
   *
   * @param clientInfo The client originating the update, if it was sent by a client (could be update from compute, for
   *                   example)
   * @param credentials The client's credentials
   * @param protocol The connection protocol
   * @param path The path of the update
   * @param f The operation to be timed, which is passed an out value for any updated listeners, and bytes serialized
   */
  def timeNotifyOfUpdate(clientInfo: Option[ProfilerClientInfo],
                         credentials: Credentials,
                         protocol: Protocol,
                         path: Path)
                        (f: (Profiler.UpdatedNotifier, Profiler.ByteNotifier) => OperationResult) = {
    // Both values stay at their defaults (0 listeners, 0 bytes) unless the operation reports them.
    // The message is still logged with those zeros.
    var updatedListenerCount = 0
    var bytesSerialized = 0L
    OpRecorder.timeOperation(f((updated) => updatedListenerCount = updated,
                               (bytesSent) => bytesSerialized = bytesSent), {
      case (result, executionTime) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.LISTENER_BROADCAST,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          client = clientInfo,
          path = Some(path),
          millis = Some(executionTime),
          bytes = Some(bytesSerialized),
          clientsUpdated = Some(updatedListenerCount),
          result = Some(result)
        ))
    })
  }

  /**
   * Records unlisten handling
   *
   * @param path The path to unlisten from
   * @param clientInfo The client unlistening
   * @param credentials The client's credentials
   * @param protocol The connection protocol
   * @param pendingTime The time spent queueing
   * @param result The result of the operation
   */
  def logHandleUnlisten(path: Path,
                        clientInfo: Option[ProfilerClientInfo],
                        credentials: Credentials,
                        protocol: Protocol,
                        pendingTime: Option[Long],
                        result: OperationResult) {
    // pendingTime is passed through as is, so a missing value stays None in the message instead of
    // being set to 0.
    logOp(ProfilerOperationMessage(
      name = VisibleProfilerOperationName.LISTENER_UNLISTEN,
      metadata = metadata.get,
      nsStats = nsStats,
      timestamp = clock.millis(),
      credentials = credentials,
      protocol = protocol,
      client = clientInfo,
      path = Some(path),
      pendingTime = pendingTime,
      result = Some(result)
    ))
  }

  /**
   * Runs and records the passed REST read operation
   *
   * @param path      The path for which to get data
   * @param restMetadata The metadata associated with the client making the request
   * @param clientInfo The client requesting the operation, if it should be sent to the client
   * @param credentials The client's credentials
   * @param protocol  The connection protocol of the operation
   */
  def timeRestGet(path: Path,
                  query: Option[Query[_]],
                  restMetadata: RestMetadata,
                  clientInfo: Option[ProfilerClientInfo],
                  credentials: Credentials,
                  protocol: Protocol,
                  creationTime: Long,
                  prevExecutionTime: Long)
                 (f: (Profiler.ByteNotifier, Profiler.OnSecRuleResults) => OperationResult) = {
    // As with realtime reads, bytes and rule results default to 0 and empty unless the operation
    // reports them. Pending time comes from creationTime and the recorded time, not from a
    // passed-in value.
    var outBytesSerialized = 0L
    var outRuleResults = Seq[RuleResult]()
    val querySet = extractQuerySet(query)
    // Unlike the other REST methods, reads take creationTime and prevExecutionTime rather than a
    // precomputed pendingTime.
    OpRecorder.timeOperationWith(prevExecutionTime, f(
      { bytesSer => outBytesSerialized = bytesSer },
      resultsOut => outRuleResults = resultsOut
    ), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.REST_READ,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          ruleResults = outRuleResults,
          client = clientInfo,
          restMetadata = Some(restMetadata),
          path = Some(path),
          querySet = Some(querySet),
          pendingTime = Some(Profiler.computePendingTimeWithClock(creationTime, time)),
          millis = Some(time),
          bytes = Some(outBytesSerialized),
          result = Some(result)
        ))
    })
  }

  override def timeRestPut(path: Path,
                           bytes: Long,
                           restMetadata: RestMetadata,
                           clientInfo: Option[ProfilerClientInfo],
                           credentials: Credentials,
                           protocol: Protocol,
                           pendingTime: Long)
                          (f: Profiler.OnSecRuleResults => OperationResult) = {
    // Rule results default to empty unless reported. Pending time is the caller's value, not
    // computed here.
    var outRuleResults = Seq[RuleResult]()
    OpRecorder.timeOperation(f((resultsOut) => outRuleResults = resultsOut), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.REST_WRITE,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          ruleResults = outRuleResults,
          client = clientInfo,
          path = Some(path),
          restMetadata = Some(restMetadata),
          pendingTime = Some(pendingTime),
          bytes = Some(bytes),
          millis = Some(time),
          result = Some(result)
        ))
    })
  }

  override def timeRestTransaction(path: Path,
                                   bytes: Long,
                                   precondition: Precondition,
                                   restMetadata: RestMetadata,
                                   clientInfo: Option[ProfilerClientInfo],
                                   credentials: Credentials,
                                   protocol: Protocol,
                                   pendingTime: Long)
                                  (f: Profiler.OnSecRuleResults => OperationResult) = {
    // Rule results default to empty unless reported. The precondition and REST metadata are both
    // recorded.
    var outRuleResults = Seq[RuleResult]()
    OpRecorder.timeOperation(f((resultsOut) => outRuleResults = resultsOut), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.REST_TRANSACTION,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          ruleResults = outRuleResults,
          client = clientInfo,
          path = Some(path),
          precondition = Some(precondition),
          restMetadata = Some(restMetadata),
          pendingTime = Some(pendingTime),
          bytes = Some(bytes),
          millis = Some(time),
          result = Some(result)
        ))
    })
  }

  override def timeRestUpdate(path: Path,
                              subPaths: LeafTree[Long],
                              bytes: Long,
                              restMetadata: RestMetadata,
                              clientInfo: Option[ProfilerClientInfo],
                              credentials: Credentials,
                              protocol: Protocol,
                              pendingTime: Long)
                             (f: Profiler.OnSecRuleResults => OperationResult) = {
    // Rule results default to empty unless reported. Sub-paths are recorded alongside the REST
    // metadata.
    var outRuleResults = Seq[RuleResult]()
    OpRecorder.timeOperation(f((resultsOut) => outRuleResults = resultsOut), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.REST_UPDATE,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          ruleResults = outRuleResults,
          client = clientInfo,
          path = Some(path),
          subPaths = Some(subPaths),
          pendingTime = Some(pendingTime),
          bytes = Some(bytes),
          restMetadata = Some(restMetadata),
          millis = Some(time),
          result = Some(result)
        ))
    })
  }

  /**
   * Records execution of an onDisconnect put
   *
   * @param path        The path to which to write data
   * @param bytes       The number of bytes being written (for stats purposes)
   * @param clientInfo The client requesting the operation, if it should be sent to the client
   * @param credentials The client's credentials
   * @param protocol    The connection protocol of the operation
   * @param f           The operation to run and time
   */
  override def timeOnDisconnectPut(path: Path,
                                   bytes: Long,
                                   clientInfo: Option[ProfilerClientInfo],
                                   credentials: Credentials,
                                   protocol: Protocol,
                                   pendingTime: Long)
                                  (f: Profiler.OnSecRuleResults => OperationResult) = {
    // Rule results default to empty unless reported by the operation.
    var outRuleResults = Seq[RuleResult]()
    OpRecorder.timeOperation(f((resultsOut) => outRuleResults = resultsOut), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.ON_DISCONNECT_PUT,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          ruleResults = outRuleResults,
          client = clientInfo,
          path = Some(path),
          pendingTime = Some(pendingTime),
          bytes = Some(bytes),
          millis = Some(time),
          result = Some(result)
        ))
    })
  }

  /**
   * Records execution of an onDisconnect update
   *
   * @param path        The path at which we will update now
   * @param update      The update to run onDisconnect
   * @param bytes       The number of bytes being written (for stats purposes)
   * @param clientInfo The client requesting the operation, if it should be sent to the client
   * @param credentials The client's credentials
   * @param protocol    The connection protocol of the operation
   * @param f           The operation to run and time
   */
  override def timeOnDisconnectUpdate(path: Path,
                                      update: LeafTree[Long],
                                      bytes: Long,
                                      clientInfo: Option[ProfilerClientInfo],
                                      credentials: Credentials,
                                      protocol: Protocol,
                                      pendingTime: Long)
                                     (f: Profiler.OnSecRuleResults => OperationResult) = {
    // The update tree is recorded in the subPaths field, the same field regular updates use.
    var outRuleResults = Seq[RuleResult]()
    OpRecorder.timeOperation(f((resultsOut) => outRuleResults = resultsOut), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.ON_DISCONNECT_UPDATE,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          ruleResults = outRuleResults,
          client = clientInfo,
          path = Some(path),
          pendingTime = Some(pendingTime),
          subPaths = Some(update),
          bytes = Some(bytes),
          millis = Some(time),
          result = Some(result)
        ))
    })
  }

  /**
   * Records execution of an onDisconnect cancel
   *
   * @param path        The path at which to cancel
   * @param clientInfo The client requesting the operation, if it should be sent to the client
   * @param credentials The client's credentials
   * @param protocol    The connection protocol of the operation
   * @param f           The operation to run and time
   */
  override def timeOnDisconnectCancel(path: Path,
                                      clientInfo: Option[ProfilerClientInfo],
                                      credentials: Credentials,
                                      protocol: Protocol,
                                      pendingTime: Long)
                                     (f: () => OperationResult) = {
    // The cancel operation gets no out callbacks, so this message never carries rule results or
    // bytes.
    OpRecorder.timeOperation(f(), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.ON_DISCONNECT_CANCEL,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          client = clientInfo,
          path = Some(path),
          pendingTime = Some(pendingTime),
          millis = Some(time),
          result = Some(result)
        ))
    })
  }

  /**
   * Records run of an onDisconnect operation
   *
   * @param bytes       The number of bytes being written (for stats purposes)
   * @param clientInfo The client requesting the operation, if it should be sent to the client
   * @param credentials The client's credentials
   * @param protocol    The connection protocol of the operation
   * @param f           The operation to run and time
   */
  override def timeOnDisconnectRun(bytes: Long,
                                   clientInfo: Option[ProfilerClientInfo],
                                   credentials: Credentials,
                                   protocol: Protocol)
                                  (f: Profiler.OnSecRuleResults => OperationResult) = {
    // No path is known for a run of queued onDisconnect operations, so the message has none.
    var outRuleResults = Seq[RuleResult]()
    OpRecorder.timeOperation(f((resultsOut) => outRuleResults = resultsOut), {
      case (result, time) =>
        logOp(ProfilerOperationMessage(
          name = VisibleProfilerOperationName.RUN_ON_DISCONNECT,
          metadata = metadata.get,
          nsStats = nsStats,
          timestamp = clock.millis(),
          credentials = credentials,
          protocol = protocol,
          ruleResults = outRuleResults,
          client = clientInfo,
          bytes = Some(bytes),
          millis = Some(time),
          result = Some(result)
        ))
    })
  }

  override def closeAllListeners() {
    // Clearing listeners goes through logOp like any other message. It is therefore subject to the
    // same gate, and in the corked queue it waits for a flush.
    logOp(RemoveAllListeners)
  }

  /**
   * None becomes an empty set and Some(q) becomes a one-element set, so messages always carry a
   * query set.
   */
  private[this] def extractQuerySet(query: Option[Query[_]]): view.QuerySet = {
    query.map(Set[Query[_]](_)).getOrElse(Set())
  }
}
