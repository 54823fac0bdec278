/*
 * Provides the Akka mailbox for the profiler actor. It is a bounded blocking queue backed by a
 * stable priority queue, so ProfilerControlMessage envelopes leave before all other messages while
 * equal-priority messages keep arrival order. Capacity comes from the "mailbox-capacity" config
 * key, and zero is accepted.
 */
package com.firebase.core.namespace.profiler

import java.util.Comparator
import java.util.concurrent.BlockingQueue

import akka.actor.{ActorRef, ActorSystem}
import akka.dispatch.{Envelope, _}
import akka.util.{BoundedBlockingQueue, StablePriorityQueue}
import com.typesafe.config.Config

import scala.concurrent.duration.{Duration, DurationInt}

trait ProfilerActorQueueSemantics

class ProfilerActorMailbox(capacity: Int) extends MailboxType with ProducesMessageQueue[ProfilerActorMailbox.MessageQueue] {

  def this(settings: ActorSystem.Settings, config: Config) {
    this(config.getInt("mailbox-capacity"))
  }

  import ProfilerActorMailbox._

  require(capacity >= 0, "The capacity for ProfilerActorMailbox can not be negative")

  override def create(owner: Option[ActorRef], system: Option[ActorSystem]): akka.dispatch.MessageQueue = new MessageQueue(capacity)
}

/**
  * A priority mailbox that always enqueues control messages in front of regular operation messages.
  */
object ProfilerActorMailbox {

  /**
   * The 11 is only the starting size of the underlying priority queue, and the bound is capacity.
   */
  class MessageQueue(capacity: Int) extends BoundedBlockingQueue[Envelope](
    capacity, new StablePriorityQueue[Envelope](11, new ProfilerMessageComparator)) with BoundedQueueBasedMessageQueue with ProfilerActorQueueSemantics {
    final def queue: BlockingQueue[Envelope] = this
    /**
     * A zero push timeout means enqueueing never waits on a full queue, and Akka's bounded queue
     * routes the rejected message to dead letters.
     */
    override val pushTimeOut: Duration = 0.second
  }

  class ProfilerMessageComparator extends Comparator[Envelope] {
    /**
     * Lower values dequeue first, so a control message against an operation message gives 1 - 2 =
     * -1 and goes ahead.
     */
    override def compare(o1: Envelope, o2: Envelope): Int = priority(o1) - (priority(o2))

    def priority(e: Envelope): Int = {
      e.message match {
        case _: ProfilerControlMessage => 1
        case _ => 2
      }
    }
  }

}
