/*
 * Supplies an Akka mailbox that hands out envelopes carrying a ProfilerControlMessage before all
 * other messages, within a bounded capacity. The mailbox type checks its settings, and create
 * builds a MessageQueue that wraps a StablePriorityQueue, keyed by messagePriority, in a
 * BoundedBlockingQueue.
 */
package com.firebase.core.namespace.profiler

import java.util.concurrent.{ BlockingQueue, TimeUnit }

import akka.actor.{ ActorRef, ActorSystem }
import akka.dispatch._
import akka.util.BoundedBlockingQueue
import com.firebase.util.collections.StablePriorityQueue
import com.typesafe.config.Config

import scala.concurrent.duration.Duration

/**
  * A message queue that dequeues messages containing a ProfilerControlMessage first.
  * Control messages are dequeued in FIFO order.
  */
class ControlMessagePriorityMailbox(capacity: Int, pushTimeOut: Duration) extends MailboxType with ProducesMessageQueue[ControlMessagePriorityMailbox.MessageQueue] {
  import ControlMessagePriorityMailbox._

  if (capacity < 0) throw new IllegalArgumentException("The capacity for ControlMessagePriorityMailbox can not be negative")
  if (pushTimeOut eq null) throw new IllegalArgumentException("The push time-out for ControlMessagePriorityMailbox can not be null")

  /**
   * Builds the mailbox from the mailbox config, reading "mailbox-capacity" and
   * "mailbox-push-timeout-time" (converted to nanoseconds).
   */
  def this(settings: ActorSystem.Settings, config: Config) =
    this(config.getInt("mailbox-capacity"), Duration.fromNanos(config.getDuration("mailbox-push-timeout-time", TimeUnit.NANOSECONDS)))

  override def create(owner: Option[ActorRef], system: Option[ActorSystem]): akka.dispatch.MessageQueue =
    new MessageQueue(capacity, pushTimeOut)
}

object ControlMessagePriorityMailbox {
  /**
   * Control messages get 1 and everything else 2. A control message enqueued after three ordinary
   * ones is therefore taken first.
   */
  def messagePriority(message: Any): Int = if (message.isInstanceOf[ProfilerControlMessage]) 1 else 2

  class MessageQueue(capacity: Int, val pushTimeOut: Duration) extends BoundedBlockingQueue[Envelope](
    capacity, new StablePriorityQueue[Envelope]((envelope: Envelope) => messagePriority(envelope.message)))
    with BoundedQueueBasedMessageQueue
    with ControlMessagePriorityQueueSemantics {

    /**
     * Returns this instance, so the bounded message-queue operations act on this priority queue
     * itself.
     */
    final def queue: BlockingQueue[Envelope] = this
  }
}
