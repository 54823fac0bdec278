/*
 * Implements the profiler by turning each call into a profiler message and queueing it through the
 * inherited corked queue; flush later receives each message with an optional error and sends it to
 * an actor. Timed methods declare local vars, hand f lambdas that assign them, and give OpRecorder
 * a builder that reads those vars together with the result and elapsed time; the resulting message
 * future goes through logAsyncOp. Log methods build the message at once and go through logOp. Both
 * paths discard operations whose result is OperationSimulated, and flush sends only while cloud
 * logging is needed or the profiler has listeners.
 */
package com.firebase.core.namespace.profiler

import java.time.Clock
import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.ActorRef
import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.core.namespace.profiler.Profiler._
import com.firebase.core.namespace._
import com.firebase.core.namespace.view.{QuerySet, SingleQuery, CompoundQuery}
import com.firebase.core.security.Credentials
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.util.ProfilerClientInfo
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.data.{Query, RuleResult}
import com.firebase.util.logging.Logging
import com.firebase.util.misc.Protocol
import com.firebase.util.misc.MutableProvider

import scala.concurrent.{ExecutionContext, Future}

/**
 * ref receives every forwarded message; metadata is read anew for each message, so a metadata
 * change affects messages built afterwards; profilerHasListeners is an externally owned flag read
 * at each flush.
 */
class AsyncProfilerQueue(ref: ActorRef,
                         metadata: MutableProvider[NamespaceMetadata],
                         nsStats: NamespaceStats,
                         profilerHasListeners: AtomicBoolean)
                        (implicit ctx: ExecutionContext, clock: Clock)
  extends CorkedAsyncProfiler(ctx) with Logging {

  // Messages are only forwarded when someone consumes them; on a flush error, operations are reported as internal errors.
  override protected def flush(result: ProfilerActorMessage, flushError: Option[Throwable]): Unit = {
    // Both conditions are checked at flush time, not when the message was queued; if neither holds
    // the message is dropped with no notice.
    if (metadata.get().needsCloudLogging || profilerHasListeners.get()) {
      flushError match {
        case Some(_) => result match {
          // Only the result field changes; path, bytes and timing stay as recorded. Messages that
          // are not operations, such as RemoveAllListeners, carry no result and are sent as they
          // are.
          case op: ProfilerOperationMessage => ref ! op.copy(result = Some(OperationResult.INTERNAL_ERROR))
          case other                        => ref ! other
        }
        case None    => ref ! result
      }
    }
  }

  /**
   * Returns None for an operation whose result is OperationSimulated, logging it at info level,
   * and Some(msg) for everything else, including operations with no result yet.
   */
  private[this] def ignoringSimulated(msg: ProfilerActorMessage): Option[ProfilerActorMessage] = msg match {
    case op: ProfilerOperationMessage =>
      op.result match {
        case Some(OperationSimulated) =>
          info(s"ignoring simulated operation in the profiler: $op")
          None
        case _                        => Some(msg)
      }
    case _                            => Some(msg)
  }

  /**
   * Synchronous path: a simulated operation is never passed to logResult.
   */
  private[this] def logOp(msg: ProfilerActorMessage): Unit = {
    ignoringSimulated(msg).foreach(result => logResult(result))
  }

  /**
   * Asynchronous path: the filter runs when the message future completes, so logResultFut receives
   * a Future of an Option rather than a bare message.
   */
  private[this] def logAsyncOp(msg: Future[ProfilerActorMessage]): Unit = {
    logResultFut(msg map ignoringSimulated)
  }

  override def logConcurrentConnect(client: ProfilerClientInfo, credentials: Option[Credentials],
                                    protocol: Protocol, pendingTime: Long, result: OperationResult): Unit = {
    // A connect without credentials is recorded with Credentials.empty so the message always
    // carries a credentials value.
    logOp(ProfilerOperationMessage(VisibleProfilerOperationName.CONCURRENT_CONNECT, metadata.get(), nsStats, clock.millis(),
      credentials.getOrElse(Credentials.empty), protocol, client = Some(client), pendingTime = Some(pendingTime),
      result = Some(result)))
  }

  override def logConcurrentDisconnect(client: ProfilerClientInfo, credentials: Credentials,
                                       protocol: Protocol, pendingTime: Long): Unit = {
    logOp(ProfilerOperationMessage(VisibleProfilerOperationName.CONCURRENT_DISCONNECT, metadata.get(), nsStats, clock.millis(),
      credentials, protocol, client = Some(client), pendingTime = Some(pendingTime)))
  }

  override def timeRealtimeGet(path: Path, query: Option[Query[_]], clientInfo: Option[ProfilerClientInfo],
                               credentials: Credentials, protocol: Protocol,
                               creationTime: Long, prevExecutionTime: Long)
                              (f: (ByteNotifier, OnSecRuleResults) => Future[OperationResult]): Future[OperationResult] = {
    // These vars are written by f through its notifiers and read by the message builder; a value
    // reported after the builder has run is not in the message, and an unreported one stays 0 or
    // Nil.
    var bytesRead = 0l
    var ruleResults: Seq[RuleResult] = Nil

    val querySet = extractQuerySet(query)

    OpRecorder.timeAsyncOperationWith(prevExecutionTime, {
      // The two lambdas are the ByteNotifier and OnSecRuleResults handed to f; each simply
      // overwrites its var, so if f calls one twice only the last value counts.
      f(bytesRead = _, ruleResults = _)
    }, { (result, time) =>
      // Pending time is derived from creationTime and the measured time rather than passed in,
      // because only creationTime is known before the read runs.
      ProfilerOperationMessage(VisibleProfilerOperationName.REALTIME_READ, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, ruleResults, clientInfo, path = Some(path), querySet = Some(querySet),
        pendingTime = Some(computePendingTimeWithClock(creationTime, time)), millis = Some(time),
        bytes = Some(bytesRead), result = Some(result))
    }, logAsyncOp)
  }

  override def timeRealtimePut(path: Path, bytes: Long, clientInfo: Option[ProfilerClientInfo], credentials: Credentials,
                               protocol: Protocol, pendingTime: Long)
                              (f: (OnSecRuleResults) => Future[OperationResult]): Future[OperationResult] = {
    var ruleResults: Seq[RuleResult] = Nil

    // prevExecutionTime is not involved for writes: the plain timeAsyncOperation is used and
    // pendingTime is taken exactly as the caller gave it.
    OpRecorder.timeAsyncOperation(f(ruleResults = _), { (result, time) =>
      ProfilerOperationMessage(VisibleProfilerOperationName.REALTIME_WRITE, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, ruleResults, clientInfo, path = Some(path), pendingTime = Some(pendingTime),
        millis = Some(time), bytes = Some(bytes), result = Some(result))
    }, logAsyncOp)
  }

  override def timeRealtimeUpdate(path: Path, subPaths: LeafTree[Long], bytes: Long, clientInfo: Option[ProfilerClientInfo],
                                  credentials: Credentials, protocol: Protocol, pendingTime: Long)
                                 (f: (OnSecRuleResults) => Future[OperationResult]): Future[OperationResult] = {
    var ruleResults: Seq[RuleResult] = Nil

    // Same as the realtime put except that subPaths is recorded and the operation name differs.
    OpRecorder.timeAsyncOperation(f(ruleResults = _), { (result, time) =>
      ProfilerOperationMessage(VisibleProfilerOperationName.REALTIME_UPDATE, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, ruleResults, clientInfo, path = Some(path), subPaths = Some(subPaths),
        pendingTime = Some(pendingTime), millis = Some(time), bytes = Some(bytes), result = Some(result))
    }, logAsyncOp)
  }

  override def timeRealtimeTransaction(path: Path, bytes: Long, precondition: Precondition,
                                       clientInfo: Option[ProfilerClientInfo], credentials: Credentials,
                                       protocol: Protocol, pendingTime: Long)
                                      (f: (OnSecRuleResults) => Future[OperationResult]): Future[OperationResult] = {
    var ruleResults: Seq[RuleResult] = Nil

    // The precondition is recorded as given; whether it held shows only through the result.
    OpRecorder.timeAsyncOperation(f(ruleResults = _), { (result, time) =>
      ProfilerOperationMessage(VisibleProfilerOperationName.REALTIME_TRANSACTION, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, ruleResults, clientInfo, path = Some(path), precondition = Some(precondition),
        pendingTime = Some(pendingTime), millis = Some(time), bytes = Some(bytes), result = Some(result))
    }, logAsyncOp)
  }

  def logHandleListen(listenSpec: ListenSpec, startTime: Long, bytes: Long, unIndexed: Boolean, clientInfo: ProfilerClientInfo,
                      credentials: Credentials, protocol: Protocol, ruleResults: Seq[RuleResult],
                      creationTime: Long, prevExecutionTime: Long, result: OperationResult) = {
    val path = listenSpec.path
    val currentTime = clock.millis()
    // Elapsed time includes the earlier execution time. For example, startTime 1000, clock 1250
    // and prevExecutionTime 40 give 250 + 40 = 290 ms.
    val executionTime = (currentTime - startTime) + prevExecutionTime

    // A single query becomes a one-element set, a compound one contributes its whole set, and any
    // other view key yields an empty set.
    val querySet: QuerySet = listenSpec.viewSpec.toViewKey match {
      case SingleQuery(singleQuery)       =>
        Set(singleQuery)
      case CompoundQuery(compoundQueries) =>
        compoundQueries
      case _                              =>
        Set()
    }

    // The same currentTime reading serves as both the timestamp and the end of the execution
    // window, so the two figures agree.
    logOp(ProfilerOperationMessage(VisibleProfilerOperationName.LISTENER_LISTEN, metadata.get(), nsStats, currentTime, credentials,
      protocol, ruleResults, Some(clientInfo), path = Some(path), querySet = Some(querySet),
      unIndexed = Some(unIndexed), pendingTime = Some(computePendingTimeWithClock(creationTime, executionTime)),
      millis = Some(executionTime), bytes = Some(bytes), result = Some(result)))
  }

  def timeNotifyOfUpdate(clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol, path: Path)
                        (f: (UpdatedNotifier, ByteNotifier) => Future[OperationResult]): Future[OperationResult] = {
    // Both counters start at zero, so a broadcast that never calls its notifiers is recorded as
    // updating 0 clients and 0 bytes.
    var clientsUpdated = 0
    var bytesChanged = 0l
    OpRecorder.timeAsyncOperation(f(clientsUpdated = _, bytesChanged = _), { (result, time) =>
      ProfilerOperationMessage(VisibleProfilerOperationName.LISTENER_BROADCAST, metadata.get(), nsStats, clock.millis(), credentials, protocol,
        client = clientInfo, path = Some(path), millis = Some(time), bytes = Some(bytesChanged),
        clientsUpdated = Some(clientsUpdated), result = Some(result))
    }, logAsyncOp)
  }

  def logHandleUnlisten(path: Path, clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol,
                        pendingTime: Option[Long], result: OperationResult) = {
    // pendingTime is copied through as an Option, so an unlisten without one carries no pending
    // time.
    logOp(ProfilerOperationMessage(VisibleProfilerOperationName.LISTENER_UNLISTEN, metadata.get(), nsStats, clock.millis(),
      credentials, protocol, client = clientInfo, path = Some(path), pendingTime = pendingTime, result = Some(result)))
  }

  def timeRestGet(path: Path, query: Option[Query[_]], restMetadata: RestMetadata,
                  clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol,
                  creationTime: Long, prevExecutionTime: Long)
                 (f: (ByteNotifier, OnSecRuleResults) => Future[OperationResult]): Future[OperationResult] = {
    var bytesRead = 0l
    var ruleResults: Seq[RuleResult] = Nil

    val querySet = extractQuerySet(query)

    // Mirrors timeRealtimeGet step for step; the differences are the REST_READ name and the
    // attached restMetadata.
    OpRecorder.timeAsyncOperationWith(prevExecutionTime, {
      f(bytesRead = _, ruleResults = _)
    }, { (result, time) =>
      ProfilerOperationMessage(VisibleProfilerOperationName.REST_READ, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, ruleResults, clientInfo, path = Some(path), querySet = Some(querySet),
        pendingTime = Some(computePendingTimeWithClock(creationTime, time)), millis = Some(time),
        bytes = Some(bytesRead), restMetadata = Some(restMetadata), result = Some(result))
    }, logAsyncOp)
  }

  override def timeRestPut(path: Path, bytes: Long, restMetadata: RestMetadata, clientInfo: Option[ProfilerClientInfo],
                           credentials: Credentials, protocol: Protocol, pendingTime: Long)
                          (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult] = {
    var ruleResults: Seq[RuleResult] = Nil

    OpRecorder.timeAsyncOperation(f(ruleResults = _), { (result, time) =>
      // Like the realtime put, with restMetadata added to the message.
      ProfilerOperationMessage(VisibleProfilerOperationName.REST_WRITE, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, ruleResults, clientInfo, restMetadata = Some(restMetadata), path = Some(path),
        pendingTime = Some(pendingTime), millis = Some(time), bytes = Some(bytes), result = Some(result))
    }, logAsyncOp)
  }

  override def timeRestTransaction(path: Path, bytes: Long, precondition: Precondition, restMetadata: RestMetadata,
                                   clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol,
                                   pendingTime: Long)
                                  (f: (OnSecRuleResults) => Future[OperationResult]): Future[OperationResult] = {
    var ruleResults: Seq[RuleResult] = Nil

    OpRecorder.timeAsyncOperation(f(ruleResults = _), { (result, time) =>
      // Records both the precondition and the REST metadata alongside the usual write fields.
      ProfilerOperationMessage(VisibleProfilerOperationName.REST_TRANSACTION, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, ruleResults, clientInfo, precondition = Some(precondition), restMetadata = Some(restMetadata), path = Some(path),
        pendingTime = Some(pendingTime), millis = Some(time), bytes = Some(bytes), result = Some(result))
    }, logAsyncOp)
  }

  override def timeRestUpdate(path: Path, subPaths: LeafTree[Long], bytes: Long, restMetadata: RestMetadata,
                              clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol,
                              pendingTime: Long)
                             (f: (OnSecRuleResults) => Future[OperationResult]): Future[OperationResult] = {
    var ruleResults: Seq[RuleResult] = Nil

    OpRecorder.timeAsyncOperation(f(ruleResults = _), { (result, time) =>
      // Same fields as the realtime update plus restMetadata.
      ProfilerOperationMessage(VisibleProfilerOperationName.REST_UPDATE, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, ruleResults, clientInfo, restMetadata = Some(restMetadata), path = Some(path),
        subPaths = Some(subPaths), pendingTime = Some(pendingTime),
        millis = Some(time), bytes = Some(bytes), result = Some(result))
    }, logAsyncOp)
  }

  override def timeOnDisconnectPut(path: Path, bytes: Long, clientInfo: Option[ProfilerClientInfo], credentials: Credentials,
                                   protocol: Protocol, pendingTime: Long)
                                  (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult] = {
    var ruleResults: Seq[RuleResult] = Nil

    OpRecorder.timeAsyncOperation(f(ruleResults = _), { (result, time) =>
      // Recorded like a realtime put but under its own operation name.
      ProfilerOperationMessage(VisibleProfilerOperationName.ON_DISCONNECT_PUT, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, ruleResults, clientInfo, path = Some(path), pendingTime = Some(pendingTime),
        millis = Some(time), bytes = Some(bytes), result = Some(result))
    }, logAsyncOp)

  }

  override def timeOnDisconnectUpdate(path: Path, update: LeafTree[Long], bytes: Long, clientInfo: Option[ProfilerClientInfo],
                                      credentials: Credentials, protocol: Protocol, pendingTime: Long)
                                     (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult] = {
    var ruleResults: Seq[RuleResult] = Nil

    OpRecorder.timeAsyncOperation(f(ruleResults = _), { (result, time) =>
      // The update tree is stored in the message's subPaths field.
      ProfilerOperationMessage(VisibleProfilerOperationName.ON_DISCONNECT_UPDATE, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, ruleResults, clientInfo, path = Some(path), subPaths = Some(update),
        pendingTime = Some(pendingTime), millis = Some(time), bytes = Some(bytes), result = Some(result))
    }, logAsyncOp)
  }

  override def timeOnDisconnectCancel(path: Path, clientInfo: Option[ProfilerClientInfo], credentials: Credentials,
                                      protocol: Protocol, pendingTime: Long)
                                     (f: () => Future[OperationResult]): Future[OperationResult] = {

    // f is started with no notifiers, so the message has no rule results and no byte count.
    OpRecorder.timeAsyncOperation(f(), { (result, time) =>
      ProfilerOperationMessage(VisibleProfilerOperationName.ON_DISCONNECT_CANCEL, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, client = clientInfo, path = Some(path), pendingTime = Some(pendingTime), millis = Some(time),
        result = Some(result))
    }, logAsyncOp)

  }

  override def timeOnDisconnectRun(bytes: Long, clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol)
                                  (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult] = {
    var ruleResults: Seq[RuleResult] = Nil

    OpRecorder.timeAsyncOperation(f(ruleResults = _), { (result, time) =>
      // No path is attached; the byte count is the one passed in, not reported by f.
      ProfilerOperationMessage(VisibleProfilerOperationName.RUN_ON_DISCONNECT, metadata.get(), nsStats, clock.millis(), credentials,
        protocol, ruleResults, clientInfo, millis = Some(time), bytes = Some(bytes), result = Some(result))
    }, logAsyncOp)
  }

  def closeAllListeners() = {
    // Goes through the same synchronous path as other log calls; it is not an operation message,
    // so the simulated filter lets it through and flush forwards it unchanged even when a flush
    // error occurred.
    logOp(RemoveAllListeners)
  }

  // A missing query yields an empty query set.
  private[this] def extractQuerySet(query: Option[Query[_]]): QuerySet = query map (query => Set[Query[_]](query)) getOrElse Set()
}
