/*
 * Serializes broadcast work for one namespace through a single actor that owns a view tree.
 * receive wraps each BroadcastOperation in timing and allocation measurement. Ops expecting a
 * reply go to replyToOperation, which updates or queries the tree, records stats and profiler
 * data, and answers with an OperationSuccess. NoReply ops go to handleNoReply, which changes the
 * tree without answering. Any throwable is logged and rethrown as ActorRestart. StopBroadcasts
 * resets the tree and switches to the stopped behavior, which answers reply-expecting ops with
 * Unavailable.
 */
package com.firebase.core.namespace.view

import akka.MailboxGauge
import akka.actor.{Actor, ActorRef, Props}
import akka.dispatch.{BoundedMessageQueueSemantics, RequiresMessageQueue}
import com.firebase.core.logs.DataAccessLoggingUtils
import com.firebase.core.metadata.NamespaceId
import com.firebase.core.namespace._
import com.firebase.core.namespace.profiler.Profiler
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.data.{RuleResult, SparseSnapshotTree}
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.logging.Logging
import com.firebase.util.misc.StringHelpers

object BroadcastActor {

  import com.google.common.annotations.VisibleForTesting

  /**
   * Props is built reflectively from the class, so these three arguments must match
   * BroadcastActor's constructor order or actor creation fails at runtime.
   */
  @VisibleForTesting
  private[namespace] def props(stats: NamespaceStats, profiler: Profiler, viewTree: ViewTree) =
    Props(classOf[BroadcastActor], stats, profiler, viewTree)
}

trait StoppedBehavior {
  // The self-type lets this trait be mixed only into an Actor with Logging, which is where context
  // and the error calls used below come from.
  self: Actor with Logging =>

  def ns: NamespaceId
  val truncateErrorString = (s: String) => StringHelpers.possiblyTruncate1k(s)

  def sendUnavailable(ref: ActorRef): Unit = ref ! Unavailable("Broadcasts have been stopped")

  /**
   * Resources are released first; after become, every later message is handled by stopped instead
   * of receive.
   */
  def switchToStopped(): Unit = {
    shutdownResources()
    context become stopped
  }

  protected def shutdownResources(): Unit

  /**
   * StopBroadcasts is matched before BroadcastOperation, so a repeated stop is ignored without an
   * error log. Failures here are only logged, never rethrown, so a stopped actor is not restarted.
   */
  val stopped: Receive = {
    case StopBroadcasts      =>
    case op: BroadcastOperation => withRenamedThread(ns.logName, "broadcast") {
      try {
        error("Received message in STOPPED BroadcastActor")
        op match {
          // Reply-expecting ops get Unavailable so their senders still receive an answer.
          case roe: ReplyExpected => sendUnavailable(roe.originalSender)
          case no: NoReply        => // do nothing
        }
      } catch {
        case t: Throwable =>
          // A nested try means a failure while building the detailed message, such as op.toString
          // throwing, still leaves a generic report.
          try {
            error(s"Unexpected error caught in STOPPED BroadcastActor(${ns}) operation: ${truncateErrorString(op.toString)}", t)
          } catch {
            case t: Throwable => error(s"unable to print specific error report", t)
          }
      }
    }
    case x => error(s"Unknown message in stopped broadcast actor: $x")
  }
}

class BroadcastActor(nsStats: NamespaceStats, private val profiler: Profiler, private[view] val viewTree: ViewTree)
  extends Actor
  with Logging
  with RequiresMessageQueue[BoundedMessageQueueSemantics]
  with MailboxGauge
  with StoppedBehavior {

  override def ns: com.firebase.core.metadata.NamespaceId = nsStats.ns

  /**
   * A failure is counted as a broadcast exception only when Akka reports the message that was
   * being processed.
   */
  override def preRestart(reason: Throwable, message: Option[Any]) {
    if (message.isDefined) {
      nsStats.logBroadcastException()
    }
    super.preRestart(reason, message)
  }

  override protected def registerMailboxGauge(gauge: => Int): Unit =
    nsStats.addBroadcastMailboxGauge(gauge)

  override protected def unregisterMailboxGauge(): Unit =
    nsStats.removeBroadcastMailboxGauge()

  /**
   * Resetting the view tree is both the ResetBroadcastQueue action and the cleanup run when
   * broadcasts stop.
   */
  override protected def shutdownResources() =
    viewTree.reset()

  def receive = {
    case op: BroadcastOperation => withRenamedThread(ns.logName, "broadcast") {
      try {
        // Broadcast timing encloses the allocation measurement, so the measured time includes the
        // allocation bookkeeping.
        nsStats.timeBroadcastActor {
          nsStats.measureBroadcastReceiveBytesAllocated {
            op match {
              case replyOp: ReplyExpected => replyToOperation(replyOp)
              case noReplyOp: NoReply     => handleNoReply(noReplyOp)
            }
          }
        }
      } catch {
        // For new-listen ops, the initialData payload is also rendered and truncated to one
        // kilobyte. This local truncateErrorString shadows the trait's field of the same name.
        case t: Throwable =>
          try {
            error(s"Unexpected error caught in BroadcastActor(${ns}) operation: ${op}", t)
            val truncateErrorString = (s:String) => StringHelpers.possiblyTruncate(StringHelpers.ONE_KILOBYTE, s)
            op match {
              case NotifyOfNewListen(_, _, _, _, initialData, _, _, _, _, _, _, _, _) =>
                val failedData = JSONEncoder.RAW_PRETTY_PRINT.render(initialData)
                error(s"NotifyOfNewListen initialData: ${truncateErrorString(failedData.toString)}", t)
              case NotifyOfNewTaggedListen(_, _, _, _, initialData, _, _, _, _, _, _, _) =>
                val failedData = JSONEncoder.RAW_PRETTY_PRINT.render(initialData)
                error(s"NotifyOfNewTaggedListen initialData: ${truncateErrorString(failedData.toString)}", t)
              case _ =>
            }
          } catch {
            case t: Throwable => error(s"unable to print specific error report", t)
          }

          // Restart the actor after any failure.
          throw new ActorRestart(t)
      }
    }
    // Unknown messages are only logged and cause no restart.
    case x => error(s"Unknown message in broadcast actor: $x")
  }

  protected def handleNoReply(op: NoReply): Unit = op match {
    case RemoveView(specs)                                                                             =>
      // Specs are removed one by one in order; an empty list changes nothing.
      specs.foreach(viewSpec => viewTree.removeView(viewSpec))
    case BroadcastDisconnectChanges(cacheData, listenerTree, changedData)                              =>
      handleDisconnectChanges(cacheData, listenerTree, changedData)
    case AddView(viewSpec, initialData, listeners)                                                     =>
      viewTree.addView(viewSpec, initialData, listeners)
    case ResetBroadcastQueue                                                                           =>
      viewTree.reset()
    case StopBroadcasts                                                                                =>
      switchToStopped()
  }

  private[this] def respondToSender(originalSender: ActorRef, resp: VisibleOperationResult) {
    originalSender ! resp
  }

  private[this] def handleDisconnectChanges(cacheData: SparseSnapshotTree,
                                            listenerTree: com.firebase.util.collections.tree.Tree[ListenMap],
                                            changedData: SparseSnapshotTree) {
    // Disconnect changes reuse the data-update path with an empty change path, and their
    // statistics are discarded.
    viewTree.notifyOfDataUpdate(changePath = Nil,
      sparseCacheData = cacheData,
      listenerTree = listenerTree,
      changedData = changedData)
  }

  /**
    * Send a response to the original sender of the op
    */
  protected def replyToOperation(op: ReplyExpected): Unit = {
    // Every read is recorded as a single granted PERMISSION_DATA_GET on the spec's path; no rule
    // is evaluated here.
    def allowedRead(spec: ListenSpec): Seq[RuleResult] = {
      RuleResult(spec.path, DataAccessLoggingUtils.PERMISSION_DATA_GET, granted = true) :: Nil
    }

    val response: OperationSuccess = op match {
      case BroadcastUpdate(_, clientInfo, credentials, protocol, changePath, cacheData, listenerTree,
      changedData, resolvedData)                                    =>
        // The result is built before profiling, so the same OperationSuccess is both returned from
        // the profiled block and used as the reply.
        val result = OperationSuccess(resolvedData)
        profiler.timeNotifyOfUpdate(clientInfo, credentials, protocol, changePath) {
          (clientsUpdatedNotifier: (Int) => Unit, changedBytesNotifier: (Long) => Unit) => {
            val updateStats = viewTree.notifyOfDataUpdate(
              changePath,
              cacheData,
              listenerTree,
              changedData)
            // The profiler receives the client count and bandwidth through these callbacks, and
            // nsStats records the same two figures as fanout size and outgoing bytes.
            clientsUpdatedNotifier(updateStats.numClients)
            changedBytesNotifier(updateStats.bandwidth)
            nsStats.fanoutSize(updateStats.numClients)
            nsStats.logOutgoingPayloadBytes(updateStats.bandwidth)
            result
          }
        }
        result
      case NotifyOfNewListen(_, listenSpec, listener, hashes, initialData, requestContext, clientInfo, creds, protocol, ackResponseData, unIndexedListenSpec, creationTimeMillis, prevExecutionTimeMillis) =>
        // handleNewListen returns the bytes sent to the new listener, and that count feeds both
        // the profiler and the outgoing-bytes stat.
        val bytesSent = nsStats.timeHandleUntaggedListen(viewTree.handleNewListen(UnTaggedNewListen(listener, listenSpec), hashes, initialData))
        val result = OperationSuccess(ackResponseData)
        // If an unindexed spec is present, the profiler logs that spec instead of listenSpec and
        // marks the listen unindexed.
        profiler.logHandleListen(unIndexedListenSpec.getOrElse(listenSpec), requestContext.timestampMs, bytesSent, unIndexedListenSpec.isDefined, clientInfo, creds, protocol, allowedRead(listenSpec), creationTimeMillis, prevExecutionTimeMillis, result)
        nsStats.logOutgoingPayloadBytes(bytesSent)
        result
      case NotifyOfNewTaggedListen(_, listenSpec, listener, hashes, initialData, requestContext, clientInfo, creds, protocol, ackResponseData, creationTimeMillis, prevExecutionTimeMillis) =>
        // The tagged variant has no unindexed spec, so it always logs listenSpec with unIndexed
        // set to false.
        val bytesSent = nsStats.timeHandleTaggedListen(viewTree.handleNewListen(TaggedNewListen(listener, listenSpec), hashes, initialData))
        val result = OperationSuccess(ackResponseData)
        profiler.logHandleListen(listenSpec, requestContext.timestampMs, bytesSent, unIndexed = false, clientInfo, creds, protocol, allowedRead(listenSpec), creationTimeMillis, prevExecutionTimeMillis, result)
        nsStats.logOutgoingPayloadBytes(bytesSent)
        result
    }
    // The reply is sent once, after whichever case ran; if any step throws, no reply is sent and
    // the actor restarts.
    respondToSender(op.originalSender, response)
  }
}
