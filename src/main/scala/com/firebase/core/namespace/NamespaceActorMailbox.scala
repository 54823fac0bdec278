package com.firebase.core.namespace

import akka.actor.ActorSystem.Settings
import akka.actor.{ActorRef, ActorSystem}
import akka.dispatch.{Envelope, MailboxType, ProducesMessageQueue}
import com.typesafe.config.Config
import java.util.Comparator

import akka.dispatch

object NamespaceActorMailbox {

  /**
   * The capacity is only the starting size. The queue is unbounded, so enqueue never rejects for
   * lack of space.
   */
  class MessageQueue extends dispatch.UnboundedPriorityMailbox.MessageQueue(
    // Initial capacity of the underlying priority queue
    11,
    new NamespaceMessageComparator
  ) with NamespaceActorQueueSemantics

  class NamespaceMessageComparator extends Comparator[Envelope] {
    /**
     * Smaller rank is dequeued first. A priority queue keeps no FIFO order between messages of
     * equal rank.
     */
    override def compare(o1: Envelope, o2: Envelope): Int = priority(o1) - priority(o2)

    // Higher priority == smaller 'rank' value
    def priority(e: Envelope): Int = e.message match {
      case e: NamespaceEnvelope => BoundedNamespaceOperationsQueue.priority(e) match {
        case Some(p) => p.rank
        // Envelopes with no priority sort behind every ranked message.
        case None => Int.MaxValue
      }
      case _ => Int.MaxValue
    }
  }
}

/**
 * Defines an Akka mailbox type.
 *
 * Extends Akka's [[UnboundedPriorityMailbox]], and applies [[NamespaceMessageComparator]] for prioritizing messages.
 *
 * @constructor Needs to have a constructor which accepts
      <code>ActorSystem.Settings</code>, <code>com.typesafe.config.Config</code>
 */
class NamespaceActorMailbox() extends MailboxType with ProducesMessageQueue[NamespaceActorMailbox.MessageQueue] {

  import NamespaceActorMailbox._

  /**
   * Akka builds mailbox types reflectively through this constructor; both arguments are ignored.
   */
  def this(settings: Settings, config: Config) = this()

  /**
   * Each call returns a fresh queue, so every actor has its own; owner and system are unused.
   */
  override def create (
    owner: Option[ActorRef],
    system: Option[ActorSystem]
    ): dispatch.MessageQueue = new MessageQueue
}

// Marker that maps an actor to the namespace-actor-mailbox through mailbox.requirements
trait NamespaceActorQueueSemantics
