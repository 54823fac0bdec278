/*
 * Actor for one namespace that receives trigger operations and passes each function payload to a
 * Publisher, together with that namespace's stats.
 */
package com.firebase.core.triggers

import akka.actor.{Actor, Props}
import akka.dispatch.{BoundedMessageQueueSemantics, RequiresMessageQueue}
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.logging.Logging

/**
 * Mixing in RequiresMessageQueue[BoundedMessageQueueSemantics] makes Akka require a bounded
 * mailbox for this actor.
 */
class TriggerActor(val nsStats: NamespaceStats, val publisher: Publisher)
  extends Actor with RequiresMessageQueue[BoundedMessageQueueSemantics] with Logging {

  def receive: Receive = withRenamedThread(nsStats.ns.namespace, "triggers", {
    case r: TriggerOperation =>
      r match {
        // Payloads are published in list order, and the sender gets no reply.
        case i: InvokeFunctions => i.payloads.foreach(publisher.publish(_, Some(nsStats)))
      }
    // Any other message is logged as an error and dropped.
    case msg => error(s"Unknown message in trigger actor: $msg")
  })
}

object TriggerActor extends Logging {
  private[triggers] def props(nsStats: NamespaceStats, publisher: Publisher): Props = {
    Props(classOf[TriggerActor], nsStats, publisher)
  }
}
