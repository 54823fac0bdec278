/*
 * Gives a namespace actor two behaviors for handing its namespace to a new owner host. In the
 * moving behavior, super-user move commands are answered and other namespace envelopes are held in
 * the throttler queue. switchToMoving enters that behavior. A MoveComplete records the Moved state
 * and calls switchToMoved, which clears connections, answers every queued sender with
 * NamespaceMoved and enters the moved behavior. In the moved behavior, any other sender is told
 * NamespaceMoved until an idle timeout stops the actor.
 */
package com.firebase.core.namespace

import akka.actor.{Actor, ReceiveTimeout}

import com.firebase.core.namespace.NamespaceActor._
import com.firebase.core.metadata.{Moved, NamespaceId}
import com.firebase.core.util.{HostInfo, Hostname, QualifiedHostname}
import com.firebase.util.collections.LimitedSizeQueue
import com.firebase.util.logging._

import scala.concurrent.duration.Duration

trait MovingBehaviors extends Logging {
  this: Actor with BatchingThrottler =>

  def ns: NamespaceId

  /**
   * Messages the actor sent itself get no reply, so it never answers its own traffic.
   */
  def movedBehavior(namespaceMoved: NamespaceMoved): Receive = {
    case ReceiveTimeout =>
      withRenamedThread(ns.logName) {
        info("Received timeout, shutting down actor")
        // Unsets the receive timeout so no further ReceiveTimeout arrives while the actor is
        // stopping.
        context.setReceiveTimeout(Duration.Undefined)
        context stop self
      }
    case message =>
      if (sender != self) {
        withRenamedThread(ns.logName) {
          info(s"Received message in moving state: $message")
        }
        sender ! namespaceMoved
      }
  }

  /**
   * Polls until the queue is empty and tells each stored original sender that the namespace moved,
   * so no queued request goes unanswered.
   */
  private[this] def drainQueue(queue: LimitedSizeQueue[ThrottledMessage], namespaceMoved: NamespaceMoved): Unit = {
    while (!queue.isEmpty) {
      val msg = queue.poll()
      msg.sender ! namespaceMoved
    }
  }

  def movingBehavior(namespaceMoved: NamespaceMoved): Receive = {
    // Repeating a move to the same owner succeeds, while a different target is rejected during the
    // move.
    case SuperUserEnvelope(MoveNamespace(_, newOwner)) =>
      if (newOwner == namespaceMoved.newOwner) {
        sender ! OperationResult.DEFAULT_SUCCESS
      } else {
        sender ! InvalidOperation("namespace is already moving to " + namespaceMoved.newOwner.name)
      }
    case SuperUserEnvelope(MoveComplete) =>
      // The state is recorded as Moved before the behavior switches.
      stateManager.state = Moved(namespaceMoved.newOwner)
      switchToMoved(namespaceMoved.newOwner) // FIXME: is there some place else that we want to switch?
      sender ! OperationResult.DEFAULT_SUCCESS
    // The sender is stored with the envelope so switchToMoved can reply to it once the move
    // completes.
    case e: NamespaceEnvelope =>
      // TODO: how large can this get?
      throttlerQueue.forceAdd(ThrottledMessage(sender, e, 0))
  }

  protected def stateManager: StateManager

  protected def shutdownNamespaceResources(): Unit
  protected def hostInfo: HostInfo
  protected def clearConnections(resetTarget: QualifiedHostname, runOnDisconnects: Boolean): Unit

  /**
   * The order is fixed: free resources, drop connections without running on-disconnect handling,
   * answer queued senders, then switch and arm the idle timeout that later stops the actor.
   */
  protected def switchToMoved(newOwner: Hostname): Unit = {
    info("Switching to movedBehavior")
    shutdownNamespaceResources()
    val namespaceMoved = NamespaceMoved(newOwner, hostInfo.domainInfo)

    clearConnections(namespaceMoved.qualifiedHostname, runOnDisconnects = false)
    drainQueue(throttlerQueue, namespaceMoved)

    context become movedBehavior(namespaceMoved)
    context.setReceiveTimeout(POST_MOVE_IDLE_TIMEOUT)
  }

  /**
   * Connections and the throttler queue are left as they are here, so queued work waits for
   * MoveComplete.
   */
  protected def switchToMoving(newOwner: Hostname): Unit = {
    val namespaceMoved = NamespaceMoved(newOwner, hostInfo.domainInfo)
    info("Switching to movingBehavior: " + namespaceMoved.domainName)
    shutdownNamespaceResources()
    context become movingBehavior(namespaceMoved)
  }
}
