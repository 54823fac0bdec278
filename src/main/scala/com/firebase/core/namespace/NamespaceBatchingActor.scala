package com.firebase.core.namespace

import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}

import com.firebase.core.stats.{GlobalStats, NamespaceStats}
import com.firebase.util.concurrent.FutureHelpers
import com.firebase.util.logging.Logging
import com.firebase.util.misc.{FeatureFlags, BooleanSwitch}

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.util.{Failure, Success}

import akka.actor._
import akka.MailboxGauge

/* Messaging/processing workflow:
 * - In the Pending Actor state
 *   - External messages go to [[handleInPending]]; unhandled ones are enqueued into the [[BoundedNamespaceOperationsQueue]].
 *   - [[Ready]] signal comes back with its own callback function
 *      - Standard flow works with default behavior after callback, move into Active State
 *      - Shutdown request (wipeout/annealing) will cause the batching actor to enqueue the message
 *        and move into Active State; a region migration is rejected
 * - Just moved into the Active Actor state
 *   - onTransition starts an idle timer
 *   - Process the queued up messages and shutdown.
 * - In the Active Actor state
 *   - External messages will be enqueued
 *   - A completion message comes back, queue up the next operation
 *      - Shutdown takes priority over normal operations and will be processed next
 *   - Shutdown completion signal comes back
 *      - Redirect all pending shutdown requests
 *      - Subsequent messages will be immediately redirected as well
 *      - Drain the message queue.
 *   - Idle timer completes while NOT processing messages
 *      - onIdleTimeout is invoked
 * - In the Shutdown Actor State
 *   - Messages will always be redirected to the final result (MissingNamespace or Moved)
 */
object NamespaceBatchingActor {
  private[namespace] final val IDLE_TIMEOUT = 30.minutes

  private[namespace] final val LONG_OPERATION_LOG_INTERVAL: FiniteDuration = 1.minute

  private[namespace] final val LONG_OPERATION_THRESHOLD: FiniteDuration = 10.minutes

  private[namespace] final val POST_MOVE_IDLE_TIMEOUT = 1.minute

  private[namespace] val MAX_MESSAGE_QUEUE_SIZE: Int = 100000

  // Name of the idle timer
  private[namespace] final val IDLE_TIMEOUT_NAME = "batching-actor-timeout"

  private[namespace] def existingShutdownError(msg: ShutdownNamespaceMessage) =
    InvalidOperation(s"namespace is already pending shutdown/move: $msg")

  /* Specification of internal Messages used by this actor */
  sealed trait InternalMessage
  private[namespace] case class Ready(callback: () => Future[Unit]) extends InternalMessage
  /* Internal processing completion message. Will cause the message queue to process next item. */
  private[namespace] case class OperationComplete(id: RequestId) extends InternalMessage
  private case class ShutdownComplete(shutdown: PendingShutdown, success: ShutdownSuccess) extends InternalMessage

  /* ActorState */
  sealed trait ActorState
  case object Pending extends ActorState
  case object Active extends ActorState
  case object Shutdown extends ActorState

  /* Actor Data */
  sealed trait Data
  case object NoData extends Data
  case class ActiveData(
      nsStats: NamespaceStats,
      op: Option[RequestId],
      pendingShutdowns: Seq[PendingShutdown])
    extends Data with Logging {

    /**
     * This covers only the current op and shutdowns; callers check msgQueue separately.
     */
    def isEmpty: Boolean = op.isEmpty && pendingShutdowns.isEmpty

    def recordOperation(id: RequestId): ActiveData = {
      requireLogged(op.isEmpty, s"Tried to record an ongoing operation $id while still processing another operation $op")
      copy(op = Some(id))
    }

    def completeOperation(id: RequestId): ActiveData = {
      requireLogged(op.contains(id), s"Trying to complete an operation $id while processing another id: $op")
      copy(op = None)
    }

    def enqueueShutdown(sender: ActorRef, msg: ShutdownNamespaceMessage): ActiveData = {
      copy(pendingShutdowns = pendingShutdowns :+ PendingShutdown(sender, msg))
    }

    def dequeueShutdown(): ActiveData = {
      requireLogged(pendingShutdowns.nonEmpty, s"Found that pendingShutdown was empty when processing a shutdown!")
      copy(pendingShutdowns = pendingShutdowns drop 1)
    }

    /**
     * The message is only built on failure. The thrown exception fails the handler of the message
     * being processed.
     */
    @inline final def requireLogged(requirement: Boolean, message: => Any): Unit = {
      if (!requirement) {
        val e = new IllegalArgumentException("requirement failed: "+ message)
        error(s"[ns: ${nsStats.ns}] Fatal error in active state", e)
        throw e
      }
    }
  }

  case class ShutdownData(moved: VisibleOperationResult) extends Data

  case class PendingShutdown(sender: ActorRef, msg: ShutdownNamespaceMessage)
  case class ShutdownSuccess(status: WrongServerResult, dataFut: Future[_])

  // Identifier of an operation, stamped with its creation time
  case class RequestId private (l: Long) {
    /**
     * The timestamp is set when the id is created. It is a body val, so it takes no part in
     * equality.
     */
    final val creationTimeMS = System.currentTimeMillis()
  }
}

/**
 * Batches and queues messages when actor is pending and defaults the backlog of messages that have
 * responses with the result of the handler function.
 */
abstract class NamespaceBatchingActor(nsStats: NamespaceStats) extends FSM[NamespaceBatchingActor.ActorState, NamespaceBatchingActor.Data]
  with MailboxGauge with Logging {
  import NamespaceBatchingActor._

  private[this] val initMS = System.currentTimeMillis()

  private val ns = nsStats.ns.namespace

  /* Resource allocation for this namespace */
  private[this] val msgQueue = new BoundedNamespaceOperationsQueue(nsStats, maxCapacity = MAX_MESSAGE_QUEUE_SIZE)
  private[this] val sequenceNumber = new AtomicLong()
  private[this] val isIdle = new AtomicBoolean(false)

  private[this] def onStart(): Unit = {
    GlobalStats.recordNewNamespaceActor()
    nsStats.addOperationsQueueCountGauge(msgQueue.numMessages)
  }
  override def preStart(): Unit = {
    super.preStart()
    onStart()
  }

  override def postRestart(t: Throwable): Unit = {
    super.postRestart(t)
    onStart()
  }

  override def postStop(): Unit = {
    super.postStop()
    // If the actor stops while idle, it is counted back to active first, keeping the global idle
    // count balanced.
    if (isIdle.getAndSet(false)) {
      GlobalStats.namespaceActorIdleToActive()
    }

    GlobalStats.recordStoppedNamespaceActor()
    nsStats.removeOperationsQueueCountGauge()
  }

  /**
   * Stats and gauges are released before a restart so onStart can register them again.
   */
  override def preRestart(reason: Throwable, message: Option[Any]): Unit = postStop()

  /* State initialization */
  startWith(Pending, NoData)

  /* Child should implement the required handling of each message */
  protected def handleInPending: PartialFunction[(ActorRef, Any), Unit]

  protected def handleMessageGroup(group: BoundedNamespaceOperationsQueue.NamespaceMessageGroup)(implicit ctx: ExecutionContext): Future[Unit]

  protected def onIdleTimeout(): Unit

  protected def handleShutdownMessage(sender: ActorRef,
                                      msg: ShutdownNamespaceMessage)
                                     (implicit ctx: ExecutionContext): Future[OperationResult]

  /**
   * This only sends a message, so it may be called from any thread.
   */
  protected[namespace] def pendingComplete(f: () => Future[Unit]): Unit = self ! Ready(f)

  protected def suspendSignal(): BooleanSwitch = unusedBooleanSwitch
  val unusedBooleanSwitch = new BooleanSwitch

  /* STATE Pending:  Initialize resources */
  when(Pending) {
    case Event(Ready(f), NoData) =>
      // The Ready callback is recorded as the current op, so no queued batch or shutdown starts
      // until it completes.
      goto(Active) using ActiveData(nsStats, Some(wrapDefaultAsync(f)), pendingShutdowns = List.empty)

    case Event(SuperUserEnvelope(shutdownMsg: ShutdownNamespaceMessage), NoData) => shutdownMsg match {
      case _: MigrateRegion =>
        sender() ! InvalidState("Cannot process region migration in pending")
        stay()

      // next() starts the shutdown right away. Messages buffered while pending stay queued until
      // the shutdown completes and drains them.
      case _: AnnealingShutdown | WipeOut =>
        // Go directly to active and start processing the shutdown
        goto(Active) using next(ActiveData(nsStats, None, pendingShutdowns = List(PendingShutdown(sender(), shutdownMsg))))
    }

    case Event(env, _) =>
      // Log if we are in pending for way to long
      val timeSinceInit = System.currentTimeMillis() - initMS
      if (timeSinceInit > FeatureFlags.FbkvActivationTimeoutSeconds.value.seconds.toMillis) {
        nsStats.doOncePer(LONG_OPERATION_LOG_INTERVAL,
          warn(s"[ns: $ns] has been stuck in the pending state for $timeSinceInit ms!")
        )
      }
      // Exceptions are logged, not rethrown, so the actor stays in Pending. Messages
      // handleInPending does not match are buffered until Active.
      try {
        handleInPending.applyOrElse((sender(), env),
          { (pair: (ActorRef, Any)) => msgQueue.enqueue(pair._1, pair._2) })
      } catch {
        case ex: Throwable =>
          error(s"[ns: $ns] Uncaught exception from handleInPending: $env", ex)
      }
      stay()
  }

  /* STATE Active:  Normal processing -- NOTE: onTransition in and out should cover initialization/timeout logic */
  when(Active) {

    case Event(Ready(_), _) =>
      warn(s"[ns: $ns] Received Ready signal in Active, ignoring")
      stay()

    // Idle means no queued messages, no running op and no pending shutdowns. The timer is then
    // cancelled, not restarted, until the next message resets it.
    case Event(StateTimeout, ad: ActiveData) if msgQueue.isEmpty && ad.isEmpty =>
      completeIdleTimer()
      stay()

    // Still busy, so the timer is re-armed. next() also logs long-running operations.
    case Event(StateTimeout, ad: ActiveData) =>
      warn(s"Received timeout after ($IDLE_TIMEOUT) when message buffer is nonempty (${msgQueue.numMessages}) " +
        s"or operation in progress: $ad")
      resetIdleTimer()
      stay() using next(ad)

    case Event(SuperUserEnvelope(shutdownMsg: ShutdownNamespaceMessage), ad: ActiveData) =>
      if (ad.pendingShutdowns.size > 10) {
        warn(s"[ns: $ns] long pendingShutdowns buffer: ${ad.pendingShutdowns}")
      }

      stay() using next(ad.enqueueShutdown(sender(), shutdownMsg))

    // The shutdown being completed was already dequeued by next(), so it is appended back before
    // partitioning. Requests equal to it share its data result, and all others get the redirect
    // result at once. No OperationComplete follows, because the actor leaves Active here.
    case Event(ShutdownComplete(shut, ShutdownSuccess(moved, dataFut)), ad: ActiveData) =>
      // Split the queued shutdowns into those matching the completed one and the rest
      val (same, different) = (ad.pendingShutdowns :+ shut).partition(_.msg == shut.msg)
      // Immediately redirect shutdowns with a different message
      different.foreach(_.sender ! moved)

      implicit val ec = context.dispatcher
      // Replies to matching requests wait for dataFut on the dispatcher, after the actor may
      // already be in Shutdown. The senders were captured in PendingShutdown, so sender() is not
      // used.
      dataFut onComplete {
        case Success(data) =>
          same.foreach(_.sender ! OperationSuccess(data))

        case Failure(err) =>
          error(s"[ns: $ns] shutdown data for ${shut.msg} cannot resolve", err)
          same.foreach(_.sender ! OperationResult.INTERNAL_ERROR)
      }

      // A wipe-out always reports MissingNamespace, whatever status the handler returned. Queued
      // operations get the same final result as later messages in Shutdown.
      shut.msg match {
        case WipeOut =>
          msgQueue.drain(MissingNamespace)
          goto(Shutdown) using ShutdownData(MissingNamespace)

        case _: AnnealingShutdown | _: MigrateRegion =>
          msgQueue.drain(moved)
          goto(Shutdown) using ShutdownData(moved)
      }

    case Event(OperationComplete(id), ad: ActiveData) =>
      stay() using next(ad.completeOperation(id))

    case Event(msg, ad: ActiveData) =>
      msg match {
        // Messages marked NotInfluenceReceiveTimeout are queued but do not postpone the idle
        // timeout.
        case _: NotInfluenceReceiveTimeout => // Do not affect timeout
        case _ => resetIdleTimer()
      }

      // Enqueue the message and attempt to process it
      msgQueue.enqueue(sender(), msg)
      stay() using next(ad)
  }

  /* STATE Shutdown: Redirect all incoming messages */
  when(Shutdown, stateTimeout = POST_MOVE_IDLE_TIMEOUT) {
    case Event(Ready(_), _) =>
      warn(s"[ns: $ns] Received Ready signal in Shutdown, ignoring")
      stay()

    // Each message received in Shutdown restarts this state timeout. The actor stops only after
    // POST_MOVE_IDLE_TIMEOUT with no messages.
    case Event(StateTimeout, _) =>
      stop(FSM.Shutdown)

    case Event(msg, ShutdownData(moved)) =>
      // Late self-sent messages, such as an OperationComplete from an andThen callback, carry self
      // as sender. Replying would bounce the redirect back into this handler again and again.
      if (sender() != self) {
        withRenamedThread(ns) { info(s"Redirected message with $moved: $msg") }
        sender() ! moved
      }

      stay()
  }

  /* TRANSITION CALLBACKS: STATE -> STATE */
  onTransition {
    // Cases match in order, so leaving Active always cancels the idle timer before any other
    // transition case is tried.
    case Active -> _ => cancelIdleTimer()

    case Pending -> Active =>
      nsStats.logStartupTime((System.currentTimeMillis() - initMS).toInt)
      resetIdleTimer()

    case _ -> Active => resetIdleTimer()
  }

  whenUnhandled {
    case Event(StateTimeout, _) => stay()

    case Event(msg, data) =>
      error(s"[ns: $ns] Received $msg while in $data")
      stay()
  }

  initialize()

  /* Internal implementation details */

  private def wrapAsync[T <: InternalMessage](op: () => Future[Option[T]]): RequestId = {
    implicit val ctx = context.dispatcher
    val id = newId()

    val fut = try {
      op()
    } catch {
      // An interrupt is treated as an empty success, so OperationComplete is still sent and the op
      // slot does not stay taken.
      case ie: InterruptedException =>
        error(s"[ns: $ns] Encountered an uncaught interrupt", ie)
        // Restore the interrupt flag on the current thread
        Thread.currentThread().interrupt()
        Future successful None
      // A synchronous throw becomes a failed future, so the Failure branch still frees the op
      // slot.
      case t: Throwable =>
        Future failed t
    }

    fut andThen {
      // A Some result (ShutdownComplete) replaces OperationComplete. Otherwise the op slot is
      // freed so next() can continue.
      case Success(response) => self ! response.getOrElse(OperationComplete(id))
      case Failure(e) =>
        error(s"[ns: $ns] Uncaught exception handling operation in batching actor!", e)
        self ! OperationComplete(id)
    }

    nsStats.timeNamespaceBatchingActorOperation(fut)
    id
  }

  private def wrapDefaultAsync[T](f: () => Future[T]): RequestId = {
    implicit val ctx = context.dispatcher
    // The callback's value is discarded; None makes wrapAsync send OperationComplete.
    wrapAsync { () => f() map { _ => None } }
  }

  private def handleShutdownAsync(shut: PendingShutdown) = {
    wrapAsync[ShutdownComplete] { () =>
      implicit val ctx = context.dispatcher
      FutureHelpers.catchException(handleShutdownMessage(shut.sender, shut.msg)) map {
        case OperationSuccess(success: ShutdownSuccess) =>
          Some(ShutdownComplete(shut, success))

        // Any non-ShutdownSuccess result goes only to the requester. Returning None yields
        // OperationComplete, so the actor stays Active and the next pending shutdown or batch
        // runs.
        case res =>
          error(s"[ns: $ns] Tried to shutdown with ${shut.msg}, but got unexpected response: $res")
          shut.sender ! res
          None
      } recover { case t: Throwable =>
        error(s"[ns: $ns] Tried to shutdown with ${shut.msg}, but encountered an exception", t)
        shut.sender ! OperationResult.INTERNAL_ERROR
        None
      }
    }
  }

  /* Trigger processing of the next operation, if any is enqueued, and stash it in the state. */
  private def next(prev: ActiveData): ActiveData = {
    implicit val ctx = context.dispatcher
    prev.op match {
      case None =>
        // Time to choose which pending operation should be processed.
        prev.pendingShutdowns match {
          case shut :: _ =>
            // Highest priority is processing pending shutdowns
            prev dequeueShutdown() recordOperation handleShutdownAsync(shut)

          case Nil =>
            // None for pending shutdowns, attempt to process another operation in the queue
            msgQueue.dequeueBatch() match {
              case Some(g) =>
                val now = System.currentTimeMillis()
                // Queue latency is measured per envelope, from its creation time to the time its
                // batch is dequeued.
                g.ops foreach { case NamespaceEnvelopePair(_, env) => nsStats.logOperationQueueLatency(env, (now - env.creationTimeMillis).toInt) }
                prev recordOperation wrapDefaultAsync(() => handleMessageGroup(g))
              case None => prev
            }
        }

      case Some(id) =>
        // Already have an ongoing operation... log if it has been going on for too long.
        val timeSinceOp = System.currentTimeMillis() - id.creationTimeMS
        if (timeSinceOp > LONG_OPERATION_THRESHOLD.toMillis) {
          nsStats.doOncePer(LONG_OPERATION_LOG_INTERVAL,
            warn(s"[ns: $ns] has been performing an operation for $timeSinceOp ms!")
          )
        }
        prev
    }
  }

  private def resetIdleTimer(): Unit = {
    // Don't care about the previous state. Just set idle to false.
    if (isIdle.getAndSet(false)) {
      GlobalStats.namespaceActorIdleToActive()
    }

    startSingleTimer(IDLE_TIMEOUT_NAME, StateTimeout, IDLE_TIMEOUT)
  }

  private def completeIdleTimer(): Unit = {
    onIdleTimeout()

    // Transitioning from active to idle...
    if (!isIdle.getAndSet(true)) {
      GlobalStats.namespaceActorActiveToIdle()
    }

    cancelTimer(IDLE_TIMEOUT_NAME)
  }

  private def cancelIdleTimer(): Unit = cancelTimer(IDLE_TIMEOUT_NAME)

  private[this] def newId(): RequestId = RequestId(sequenceNumber.incrementAndGet())
}
