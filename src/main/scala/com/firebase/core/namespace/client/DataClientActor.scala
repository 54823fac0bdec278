/*
 * Runs one Akka FSM actor per realtime client, sitting between the client connection, the
 * namespace actor and the auth services so that at most one numbered operation is in flight at a
 * time. Requests that arrive while an operation is outstanding wait in a FIFO queue; when the
 * result comes back it is written to the wire, then queued early results are sent and the next
 * queued operation is dispatched. Auth operations validate claims locally, while cloud auth first
 * checks permissions asynchronously and reports back to the actor by messages to itself.
 * Namespace-side pushes reach the actor as ClientMessages through DataClientRef and are forwarded
 * to the wire in Idle and AwaitingResponse. Closing while an operation is in flight is deferred
 * until its result arrives, and revocation or reset parks the actor in AwaitingClose until the
 * close request comes.
 */
package com.firebase.core.namespace.client

/**
 * An actor that shuffles between client, namespace manager, and login services.
 * We make some guarantees about operation ordering, which we accomplish using
 * a simple state machine.
 *
 *   Idle --------------> AwaitingResponse   (an operation is sent out)
 *   AwaitingResponse --> Idle               (its result arrived and the queue is drained)
 *   AwaitingResponse --> PendingDone        (closed while an operation is in flight)
 *   PendingDone -------> stopped            (the in-flight result arrived)
 *   Idle, AwaitingResponse --> AwaitingClose (auth revoked or reset)
 */

import akka.actor.{Actor, ActorRef, FSM, Props}
import com.firebase.core.metadata.Project
import com.firebase.core.namespace._
import com.firebase.core.namespace.client.OutboundConnection.OutboundRealtimeConnection
import com.firebase.core.namespace.rules.engine.{FreeFormTextDebugTarget, RulesDebugTarget}
import com.firebase.core.namespace.view.ListenerClient
import com.firebase.core.security._
import com.firebase.core.stats.{GlobalStats, NamespaceStats}
import com.firebase.core.util.{ClientInfo, QualifiedHostname}
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.{HeapSizeEstimator, LimitedSizeQueue}
import com.firebase.util.data.RenderableSnapshot
import com.firebase.util.logging.Logging
import com.firebase.util.misc.Protocol
import com.firebase.util.result._

import scala.concurrent.ExecutionContextExecutor
import scala.concurrent.duration._
import scala.util.{Failure, Success}

private case object AwaitingResponse extends State
private case object Idle extends State
private case object PendingDone extends State
private case object AwaitingClose extends State
/**
 * State data while in AwaitingResponse or PendingDone; startTime is the millisecond clock at
 * dispatch, from which finishOperation logs the operation's latency.
 */
private[client] case class InProgressOperation(startTime: Long,
                                               op: NumberedPersistentOperation)

/**
 * Only NamespaceOperation has a nonzero size, taken from its envelope, so auth operations and
 * early results count as zero bytes toward the queue's heap limit and stats.
 */
case object RealTimeWireRequestEstimator extends HeapSizeEstimator[RealtimeWireRequest] {
  override def estimate(x: RealtimeWireRequest): Long = x match {
    case n: NamespaceOperation => NamespaceEnvelopeHeapEstimator.estimate(n.msg)
    case _ => 0
  }
}

object DataClientActor {

  /**
   * Item limit for the request queue; when offer refuses a request, handleQueueOverload answers it
   * instead of queueing it.
   */
  final val MAX_MESSAGE_QUEUE_SIZE: Int = Int.MaxValue

  final val MAX_HEAP_QUEUE_BYTES: Long = Long.MaxValue

  /**
   * Builds Props reflectively from classOf, so the arguments must match the DataClientActor
   * constructor in count, order and type; the compiler does not check this.
   */
  private[namespace] def props(nsStats: NamespaceStats,
                               project: Option[Project],
                               nsActor: ActorRef,
                               outbound: OutboundConnection.OutboundRealtimeConnection,
                               crmClient: CrmClient,
                               authMetadataProvider: AuthMetadataProvider,
                               authTokenParser: CredentialVerifier): Props =
    Props(classOf[DataClientActor], nsStats, project, nsActor, outbound, crmClient, authMetadataProvider, authTokenParser)

  /**
   * An actor ref pointing to our outer actor, with helper methods to handle emitting events to the data client.
   */
  class DataClientRef(private[namespace] val ref: ActorRef,
                      val clientInfo: ClientInfo)
    extends ListenerClient with RulesDebugTarget with FreeFormTextDebugTarget {

    /**
     * Every callback below only enqueues a message to the actor, so work triggered from other
     * actors or threads runs on the actor itself, in mailbox order.
     */
    private[this] def sendClientMessage(msg: ClientMessage): Unit = ref ! msg

    override def onTaggedDataUpdate(path: Path, data: RenderableSnapshot, tag: Int): Unit =
      sendClientMessage(TaggedDataPush(path, data, tag))

    override def onAuthRevoked(): Unit = sendClientMessage(ClientAuthRevoked)

    override def onReset(resetTarget: QualifiedHostname): Unit =
      sendClientMessage(ClientReset(resetTarget))

    override def onListenRevoked(listenSpec: ListenSpec): Unit =
      sendClientMessage(ListenPermissionRevoked(listenSpec))

    override def onDataUpdate(path: Path, data: RenderableSnapshot): Unit =
      sendClientMessage(DataPush(path, data))

    /**
     * Free-form rules debug text is wrapped into a map under RulesDebugInfo.DEBUG_MSG_KEY by the
     * companion apply.
     */
    override protected def logDebugMessage(msg: String): Unit =
      sendClientMessage(RulesDebugInfo(msg))
  }
}

class DataClientActor (override protected val nsStats: NamespaceStats,
                       project: Option[Project],
                       nsActor: ActorRef,
                       realtimeConnection: OutboundRealtimeConnection,
                       crmClient: CrmClient,
                       authMetadataProvider: AuthMetadataProvider,
                       authTokenParser: CredentialVerifier)
  extends Actor with LatencyTracking with FSM[State, Option[InProgressOperation]] with Logging {
  import DataClientActor._

  private[this] def sendToNsActor(env: PersistentClientEnvelope): Unit = {
    nsActor ! env
  }

  // Order counts -- queued requests are handled in FIFO order.
  private[this] val queuedMessages = new LimitedSizeQueue[RealtimeWireRequest](RealTimeWireRequestEstimator,
                                                                               MAX_HEAP_QUEUE_BYTES,
                                                                               MAX_MESSAGE_QUEUE_SIZE)

  /**
   * Requests still queued at stop are reported as removed, so the added and removed counters in
   * the namespace stats balance out.
   */
  override def postStop(): Unit = {
    nsStats.registerDataClientMessagesRemoved(queuedMessages.heapSize, queuedMessages.size)
    debug(s"Stopping Stats for Data Client: ${realtimeConnection.clientInfo}")
    super.postStop()
  }

  startWith(Idle, None)

  /**
   * Tells the namespace actor to close this client with the given protocol, then stops; anything
   * still queued is dropped and counted in postStop.
   */
  private[this] def handleClose(protocol: Protocol): State = {
    sendToNsActor(ClientManagementEnvelope(CloseClient, protocol))
    stop()
  }

  /**
   * ClientMessage is sealed and each of its six subtypes has a case, so this match covers every
   * listener message.
   */
  private[this] def handleListenerMessage(msg: ClientMessage): State = msg match {
    case DataPush(path, data) => handleDataPush(path, data)
    case TaggedDataPush(path, data, tag) => handleTaggedDataPush(path, data, tag)
    case ListenPermissionRevoked(listenSpec) => handleListenRevoked(listenSpec)
    case ClientAuthRevoked => handleAuthRevoked()
    case ClientReset(hostname) => handleReset(hostname)
    case RulesDebugInfo(rulesInfo) => handleRulesDebug(rulesInfo)
  }

  private[this] def handleDataPush(path: Path, data: RenderableSnapshot): State = {
    nsStats.logDataUpdate()
    realtimeConnection.send(DataUpdate(path, data))
    stay
  }

  private[this] def handleTaggedDataPush(path: Path, data: RenderableSnapshot, tag: Int): State = {
    nsStats.logDataUpdate()
    realtimeConnection.send(DataUpdate(path, data, Some(tag)))
    stay
  }

  private[this] def handleListenRevoked(spec: ListenSpec): State = {
    realtimeConnection.send(ListenRevoked(spec))
    stay
  }

  /**
   * Clearing the state data means no in-flight operation is tracked any more; queued requests are
   * left untouched and are not processed again.
   */
  private[this] def handleAuthRevoked(): State = {
    realtimeConnection.send(AuthRevoked)
    goto(AwaitingClose) using None // No more messages to this client until it resets.
  }

  /**
   * Early results are written straight to the wire; a numbered operation is answered with a
   * TooManyRequests failure under its own request number and counted as rejected.
   */
  private[this] def handleQueueOverload(req: RealtimeWireRequest): State = {
    req match {
      case result: EarlyCommandResult =>
        realtimeConnection.send(result.numberedCommandResult)
      case op: NumberedPersistentOperation =>
        nsStats.logDataClientQueueLatency(System.currentTimeMillis - op.creationTimestamp)
        nsStats.logRejectedDataClientMessage()
        realtimeConnection.send(NumberedCommandResult(op.requestNum, CommandFailure(TooManyRequests)))
    }
    stay
  }

  /**
   * Hands the redirect target to the connection and stops serving until CloseDataClient arrives.
   */
  private[this] def handleReset(owner: QualifiedHostname): State = {
    realtimeConnection.reset(owner)
    goto(AwaitingClose) using None
  }

  private[this] def handleRulesDebug(debugInfo: Map[String, String]): State = {
    realtimeConnection.send(RulesDebug(debugInfo))
    stay
  }

  // Gives the reset's state when the result redirects the client to another server, else None.
  private[this] def finishOperation(result: VisibleOperationResult, startTime: Long, op: NumberedPersistentOperation): Option[State] = {
    logLatency(op.name, System.currentTimeMillis() - startTime)
    result match {
      case result: WrongServerResult =>
        Some(handleReset(result.redirectHostname))
      case OperationSuccess(data) =>
        val commandResult = op match {
          case NamespaceOperation(_, WireProtocolEnvelope( Put(_,_,_), _)) => CommandResult.DEFAULT_OK
          case NamespaceOperation(_, WireProtocolEnvelope( Merge(_,_,_), _)) => CommandResult.DEFAULT_OK
          case _ => CommandSuccess(data)
        }
        realtimeConnection.send(NumberedCommandResult(op.requestNum, commandResult))
        None
      case err: VisibleOperationFailure =>
        realtimeConnection.send(NumberedCommandResult(op.requestNum, CommandFailure(err)))
        None
    }
  }

  /**
   * The queue is empty in Idle because only AwaitingResponse adds to it and flushEarlyResults
   * returns to Idle only after poll yields null. An early result is sent at once and the actor
   * stays Idle; an operation moves it to AwaitingResponse.
   */
  private[this] def idleHandleRealtimeRequest(req: RealtimeWireRequest): State = {
    assert(queuedMessages.isEmpty)
    req match {
      case earlyResult: EarlyCommandResult =>
        sendEarlyCommandResult(earlyResult)
        stay
      case op: GCloudAuthOperation  => sendReqToCloudResourceManager(op)
      case op: AuthOperation  => doAuthOp(op)
      case op: NamespaceOperation => sendOpToNamespace(op)
    }
  }

  private[this] def sendEarlyCommandResult(earlyResult: EarlyCommandResult): Unit = {
    realtimeConnection.send(earlyResult.numberedCommandResult)
  }

  /**
   * Pops from the head, sending early results until it reaches an operation, which is dispatched
   * and leaves the rest queued. For a queue of early #5, early #6, op #7, early #8, it sends 5 and
   * 6, dispatches 7 and keeps 8; an empty queue returns to Idle.
   */
  @scala.annotation.tailrec
  private[this] def flushEarlyResults(): State = {
    queuedMessages.poll() match {
      case null => goto(Idle) using None
      case op: NumberedPersistentOperation => op match {
        case op: GCloudAuthOperation => sendReqToCloudResourceManager(op)
        case op: AuthOperation => doAuthOp(op)
        case op: NamespaceOperation => sendOpToNamespace(op)
      }
      case earlyResult: EarlyCommandResult =>
        sendEarlyCommandResult(earlyResult)
        flushEarlyResults()
    }
  }

  // Finishes the in-flight operation, then, unless it reset the connection, drains queued early
  // results up to the next operation.
  private[this] def handleOpResult(result: VisibleOperationResult, startTime: Long, op: NumberedPersistentOperation): State = {
    val reset = finishOperation(result, startTime, op)
    // Size and heap are recorded before and after draining so only messages actually removed are
    // reported; on a reset nothing is drained and nothing is reported.
    val originalLength = queuedMessages.size
    val originalHeapSize = queuedMessages.heapSize
    val ret = reset.getOrElse(flushEarlyResults())
    val finalLength = queuedMessages.size
    val finalHeapSize = queuedMessages.heapSize
    if (finalLength < originalLength) {
      nsStats.registerDataClientMessagesRemoved(originalHeapSize - finalHeapSize, originalLength - finalLength)
    }
    ret
  }

  private[this] def sendOpToNamespace(op: NamespaceOperation): State = {
    // Queue latency runs from when the operation object was created to its dispatch here; the same
    // timestamp starts the response-latency clock.
    val now = System.currentTimeMillis()
    nsStats.logDataClientQueueLatency(now - op.creationTimestamp)
    val inFlight = InProgressOperation(now, op)
    sendToNsActor(op.msg)
    goto(AwaitingResponse) using Some(inFlight)
  }

  /**
   * Validation is synchronous, but a failure is sent to self, so it comes back as the in-flight
   * operation's result and goes through handleOpResult like any reply. The actor enters
   * AwaitingResponse in both cases.
   */
  private[this] def doAuthOp(op: AuthOperation): State = {
    val inFlight = InProgressOperation(System.currentTimeMillis(), op)
    tryValidateSecurityClaims(op.claims) match {
      case Value(creds) => sendToNsActor(WireProtocolEnvelope(Auth(creds), op.protocol))
      case Error(err) => self ! err
    }
    goto(AwaitingResponse) using Some(inFlight)
  }

  /**
   * The permission check completes on the dispatcher, outside the actor, so the callback only
   * sends messages to self. Success is turned into GCloudAuthResponse, which AwaitingResponse
   * forwards as an Auth envelope; denial yields PERMISSION_DENIED; any other failure yields
   * UNAVAILABLE_WITH_DELAY, logged at most once per 10 seconds.
   */
  private[this] def sendReqToCloudResourceManager(op: GCloudAuthOperation): State = {
    val inFlight = InProgressOperation(System.currentTimeMillis(), op)
    implicit val executionContext: ExecutionContextExecutor = context.dispatcher
    crmClient.checkPermissions(Some(nsStats), project, op.token, realtimeConnection.clientInfo, op.authVar) onComplete {
      case Success(token) =>
        tryValidateSecurityClaims(SecurityClaims.fromToken(token)) match {
          case Value(creds) => self ! GCloudAuthResponse(creds, op.protocol)
          case Error(err) => self ! err
        }
      case Failure(CloudResourceManagerPermissionDenied) => self ! OperationResult.PERMISSION_DENIED
      case Failure(other: Throwable) =>
        GlobalStats.doOncePer(10.seconds) {
          error(s"Cloud resource manager call for ${nsStats.ns.namespace} failed, respond with delay", other)
        }
        self ! OperationResult.UNAVAILABLE_WITH_DELAY
    }
    goto(AwaitingResponse) using Some(inFlight)
  }

  /**
   * Reads the current auth metadata from the provider on each validation.
   */
  private[this] def tryValidateSecurityClaims(claims: SecurityClaims): Result[VisibleOperationFailure, Credentials] =
    authTokenParser.validateSecurityClaims(claims, authMetadataProvider.get, nsStats)

  // With nothing in flight a close request is handled at once.
  when(Idle) {
    case Event(req: RealtimeWireRequest, _) => idleHandleRealtimeRequest(req)
    case Event(msg: ClientMessage, _) => handleListenerMessage(msg)
    case Event(CloseDataClient(protocol), _) => handleClose(protocol)
  }

  when(AwaitingResponse) {
    case Event(req: RealtimeWireRequest, _) =>
      // An accepted request is added to the stats by its estimated size and the new queue length
      // and heap size are logged.
      if (!queuedMessages.offer(req)) { handleQueueOverload(req) }
      else {
        nsStats.registerDataClientMessagesAdded(RealTimeWireRequestEstimator.estimate(req))
        nsStats.logDataClientQueueSize(queuedMessages.size, queuedMessages.heapSize)
      }
      stay
    case Event(msg: ClientMessage, _) => handleListenerMessage(msg)
    // The cloud permission check passed; the Auth envelope goes to the namespace actor, and its
    // later result finishes the gcloud operation.
    case Event(GCloudAuthResponse(creds, protocol), _) =>
      sendToNsActor(WireProtocolEnvelope(Auth(creds), protocol))
      stay
    // A result is matched only when an operation is in flight, since its start time and request
    // number are needed to answer it.
    case Event(result: VisibleOperationResult, Some(InProgressOperation(startTime, op))) =>
      handleOpResult(result, startTime, op)
    // The in-flight data is carried into PendingDone so the close can use that operation's
    // protocol.
    case Event(CloseDataClient(_), inflight @ Some(_)) => goto(PendingDone) using inflight
  }

  // Any OperationResult ends the wait and closes with the in-flight operation's protocol. A
  // GCloudAuthResponse closes without forwarding Auth, and every other message, including new
  // requests and pushes, is ignored.
  when(PendingDone) {
    case Event(_: OperationResult, Some(inflight)) =>
      val protocol = inflight.op match {
        case NamespaceOperation(_, env: WireProtocolEnvelope)=> env.protocol
        case AuthOperation(_, _, protocol)=> protocol
        case GCloudAuthOperation(_, _, _, protocol) => protocol
        case _ => Protocol.Unspecified
      }
      handleClose(protocol)
    case Event(_: OperationResult, None) => handleClose(Protocol.Unspecified)
    case Event(GCloudAuthResponse(_, protocol), _) =>
      handleClose(protocol)
    case Event(_, _) => stay()
  }

  // Requests and pushes are dropped until the close request stops the actor; this path does not
  // send CloseClient to the namespace actor.
  when(AwaitingClose) {
    case Event(_: RealtimeWireRequest, _) => stay()
    case Event(_: ClientMessage, _) => stay()
    case Event(_: CloseDataClient, _) => stop()
  }

  // Akka FSM needs this after startWith and the when blocks to enter the initial state.
  initialize()
}

sealed private[client] trait State

/**
 * Requests to a data client.
 */
sealed trait RealtimeRequest

/**
 * The protocol is passed to the namespace actor in the CloseClient envelope.
 */
case class CloseDataClient(protocol: Protocol) extends RealtimeRequest

/**
 * Requests that need a response sent back to the wire.
 */
sealed trait RealtimeWireRequest extends RealtimeRequest

// Operations that carry a request number and get a numbered result sent back.
sealed trait NumberedPersistentOperation extends RealtimeWireRequest {
  def requestNum: Long
  def name: String
  /**
   * A val in the trait is set when each operation object is constructed, and a case-class copy is
   * a new object, so it gets its own timestamp.
   */
  final val creationTimestamp = System.currentTimeMillis()
}

case class GCloudAuthOperation(requestNum: Long,
                               token: String,
                               authVar: Option[Map[String, Any]],
                               protocol: Protocol) extends NumberedPersistentOperation {
  def name: String = "gauth"
}

case class AuthOperation(requestNum: Long,
                         claims: SecurityClaims,
                         protocol: Protocol) extends NumberedPersistentOperation {
  def name: String = "auth"
}

// Namespace operation, wrapping a wire protocol envelope.
case class NamespaceOperation(requestNum: Long,
                              msg: WireProtocolEnvelope) extends NumberedPersistentOperation {
  /**
   * The envelope's name tags latency stats for namespace operations.
   */
  def name: String = msg.name
}

// Early result
case class EarlyCommandResult(requestNum: Long, result: CommandResult) extends RealtimeWireRequest {
  /**
   * Already-computed results that still go through the queue, so they reach the wire in order with
   * the numbered operations around them.
   */
  def numberedCommandResult = NumberedCommandResult(requestNum, result)
}

// Auth response, sent to ourselves once the cloud resource manager check has been validated.
case class GCloudAuthResponse(creds: Credentials,
                              protocol: Protocol)

/**
 * Messages pushed to the data client from the namespace side, to be forwarded to the wire.
 */

sealed trait ClientMessage

case class DataPush(path: Path, data: RenderableSnapshot) extends ClientMessage

case class TaggedDataPush(path: Path,
                          data: RenderableSnapshot,
                          tag: Int) extends ClientMessage

/**
 * Revoke listen messages
 */
case class ListenPermissionRevoked(listenSpec: ListenSpec) extends ClientMessage
case object ClientAuthRevoked extends ClientMessage

case class ClientReset(target: QualifiedHostname) extends ClientMessage

case class RulesDebugInfo(rulesInfo: Map[String, String]) extends ClientMessage

/**
 * Builds the debug map for a single message string, under DEBUG_MSG_KEY.
 */
object RulesDebugInfo {
  val DEBUG_MSG_KEY = "msg"
  def apply(msg: String): RulesDebugInfo = {
    RulesDebugInfo(Map(DEBUG_MSG_KEY -> msg))
  }
}
