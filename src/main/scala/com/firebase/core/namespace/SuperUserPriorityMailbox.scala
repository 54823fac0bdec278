/*
 * Gives an Akka actor a bounded mailbox that orders envelopes by a rank taken from their message.
 * `messagePriority` turns a message into an Int rank, and `MessageQueue` hands that function to a
 * `StablePriorityQueue`, wrapped in a `BoundedBlockingQueue` that holds at most `capacity`
 * envelopes. `SuperUserPriorityMailbox` checks its arguments when it is built, and Akka then calls
 * `create` to get a queue for each mailbox.
 */
package com.firebase.core.namespace

import akka.actor.{ActorRef, ActorSystem}
import akka.dispatch.BoundedQueueBasedMessageQueue
import akka.dispatch.Envelope
import akka.dispatch.MailboxType
import akka.dispatch.ProducesMessageQueue
import akka.util.BoundedBlockingQueue
import com.firebase.util.collections.StablePriorityQueue
import com.typesafe.config.Config
import java.util.concurrent.{BlockingQueue, TimeUnit}
import scala.collection.JavaConversions._
import scala.concurrent.duration.Duration

object SuperUserPriorityMailbox {

  /**
   * A `NamespaceEnvelope` for which `BoundedNamespaceOperationsQueue.priority` returns Some gets
   * that value's `rank`. Other messages, and envelopes where it returns None, share
   * `Int.MaxValue`, the largest possible Int.
   */
  def messagePriority(message: Any): Int = {
    message match {
      case nsMessage:NamespaceEnvelope =>
        BoundedNamespaceOperationsQueue.priority(nsMessage).map(_.rank).getOrElse(Int.MaxValue)
      case _ => Int.MaxValue
    }
  }

  class MessageQueue(capacity: Int, val pushTimeOut: Duration)
    extends BoundedBlockingQueue[Envelope](capacity, new StablePriorityQueue[Envelope]((envelope: Envelope) => SuperUserPriorityMailbox.messagePriority(envelope.message)))
    with BoundedQueueBasedMessageQueue
    with SuperUserPriorityQueueSemantics {

    /**
     * The class is itself the blocking queue, so it returns `this` for
     * `BoundedQueueBasedMessageQueue` to read from and write to.
     */
    final def queue: BlockingQueue[Envelope] = this
  }

}

/**
 * Marker trait with no members, mixed into `MessageQueue`.
 */
trait SuperUserPriorityQueueSemantics

class SuperUserPriorityMailbox(capacity: Int, pushTimeOut: Duration)
  extends MailboxType
  with ProducesMessageQueue[SuperUserPriorityMailbox.MessageQueue] {

  import SuperUserPriorityMailbox._

  // A capacity of zero passes this check, and only negative values are rejected.
  if (capacity < 0) throw new IllegalArgumentException("The capacity for SuperUserPriorityMailbox can not be negative")
  if (pushTimeOut eq null) throw new IllegalArgumentException("The push time-out for SuperUserPriorityMailbox can not be null")

  def this(settings: ActorSystem.Settings, config: Config) =
    // The timeout is read from config in nanoseconds and turned back into a `Duration`, so no
    // precision is lost.
    this(config.getInt("mailbox-capacity"), Duration.fromNanos(config.getDuration("mailbox-push-timeout-time", TimeUnit.NANOSECONDS)))

  /**
   * Each call builds a new queue from the same capacity and timeout, and `owner` and `system` are
   * not used.
   */
  override def create(owner: Option[ActorRef], system: Option[ActorSystem]): akka.dispatch.MessageQueue = new MessageQueue(capacity, pushTimeOut)
}
