/*
 * Sorts Akka DeadLetter events by the sender and recipient actor paths and decides how loudly to
 * report each one. Messages addressed to this responder itself, or to a deadLetters path outside
 * /user, are ignored. Survey messages and known client notices that reach dead clients are dropped
 * silently; any other message on those routes logs a warning. Every remaining case replies
 * DeadActor to the original sender and logs at info level. For broadcast, trigger and namespace
 * recipients it also bumps a mailbox-overflow counter in that namespace's stats.
 */
package com.firebase.core.namespace

import akka.actor._
import com.firebase.core.persistence.backend.fbkv.Events.SurveyMessage
import com.firebase.core.namespace.client._
import com.firebase.core.namespace.cluster.LocalRequest
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.logging.Logging

class DeadLetterResponder(nsSystem: NamespaceSystem) extends Actor with Logging {
  /**
   * Takes the namespace name whose counter should be bumped.
   */
  type StatsFn = Function1[String, Unit]

  /**
   * Resolves the namespace owner asynchronously on this actor's dispatcher. f runs only when the
   * owner is a LocalRequest holding Some bundle, so it runs outside this actor's message handling.
   * Any other owner, a None bundle or a failed future leaves the stats untouched.
   */
  private[this] def withStats(ns: String)(f: Function1[NamespaceStats, Unit]): Unit = {
    nsSystem.getOwner(ns).foreach({
      case own: LocalRequest => own.maybeBundle match {
        case Some(x) => f(x.stats)
        case _ => Unit
      }
      case _ => Unit
    })(context.dispatcher)
  }

  /**
   * Each function partially applies withStats to bump one counter for the given namespace name.
   */
  private[this] val triggerOverflowfn: StatsFn = withStats(_)(_.logTriggerMailboxOverflow())
  private[this] val broadcastOverflowfn: StatsFn = withStats(_)(_.logBroadcastMailboxOverflow())
  private[this] val namespaceOverflowfn: StatsFn = withStats(_)(_.logMailboxOverflow())

  /** Returns `true` if the `actorPath` is the deadLetters actor and not under the user guardian */
  private[this] def isDeadLetterActorPath(actorPath: ActorPath): Boolean =
    "deadLetters".equals(actorPath.name) && !actorPath.elements.exists("user".equals(_))

  override def receive: Receive = {
    case DeadLetter(m, sender, recipient) => {
      val senderPath = sender.path
      val recipientPath = recipient.path

      val path = self.path
      // The first check keeps the responder from reacting to dead letters addressed to itself.
      if (recipientPath != path && !isDeadLetterActorPath(recipientPath)) {
        if ("survey".equals(recipientPath.name)) {
          m match {
            case _: SurveyMessage => // Do Nothing
            case _ =>
              warn(s"Message $m meant for FbkvSurveyActor $recipientPath from $senderPath went to deadletter actor")
          }
        } else if ("user".equals(senderPath.parent.name) && recipientPath.parent == senderPath) {
          // The NamespaceActor sent a message to a DataClientActor that is now dead
          m match {
            // These client notices are expected to miss clients that have already gone, so they
            // are not logged.
            case _: ListenPermissionRevoked => // Do Nothing
            case ClientAuthRevoked => // Do Nothing
            case _: ClientReset => // Do Nothing
            case _: RulesDebugInfo => // Do Nothing
            case _ =>
              warn(s"Message $m meant for DataClientActor $recipientPath from NamespaceActor $senderPath went to deadletter actor")
          }
        } else if ("broadcast".equals(senderPath.name) && recipientPath.parent == senderPath.parent) {
          // The BroadcastActor sent a message to a DataClientActor that is now dead
          m match {
            // Data pushes to departed clients are expected, so only unexpected message types warn.
            case _: DataPush => // Do Nothing
            case _: TaggedDataPush => // Do Nothing
            case _ =>
              warn(s"Message $m meant for DataClientActor $recipientPath from BroadcastActor $senderPath went to deadletter actor")
          }
        } else {
          // `sender` is the one bound from the DeadLetter pattern, shadowing Actor.sender, so
          // DeadActor goes to whoever sent the lost message.
          sender ! DeadActor

          // Broadcast and trigger recipients key stats by their parent path's name:
          // /user/abc/broadcast records against "abc". A direct child of /user keys by its own
          // name instead.
          if ("broadcast".equals(recipientPath.name)) {
            // Record a broadcast mailbox overflow for the namespace
            broadcastOverflowfn(recipientPath.parent.name)
            info(s"Message $m meant for BroadcastActor $recipientPath from $senderPath went to deadletter actor")
          } else if ("trigger".equals(recipientPath.name)) {
            triggerOverflowfn(recipientPath.parent.name)
            info(s"Message $m meant for TriggerActor $recipientPath from $senderPath went to deadletter actor")
          } else if ("fbkv".equals(recipientPath.name)) {
            // fbkv recipients get only the DeadActor reply and a log line, with no stats counter.
            info(s"Message $m meant for FbkvActor $recipientPath from $senderPath went to deadletter actor")
          } else if ("user".equals(recipientPath.parent.name)) {
            // Record a namespace mailbox overflow
            namespaceOverflowfn(recipientPath.name)
            info(s"Message $m meant for NamespaceActor $recipientPath from $senderPath went to deadletter actor")
          } else {
            // some other actor
            info(s"Message $m meant for other actor $recipientPath from $senderPath went to deadletter actor")
          }
        }
      }
    }
  }
}
