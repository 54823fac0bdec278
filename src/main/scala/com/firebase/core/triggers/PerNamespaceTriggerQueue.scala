/*
 * Routes each batch of function payloads to a single TriggerActor child named "trigger" under the
 * caller's actor context. The factory creates that child on first use and reuses it after that.
 * The queue forwards each batch as InvokeFunctions and keeps the original sender.
 */
package com.firebase.core.triggers

import akka.actor.{ActorRef, ActorContext}

import com.firebase.core.triggers.TriggerQueue.Factory
import com.firebase.util.triggers.FunctionPayload

object PerNamespaceTriggerQueue {

  def getFactory(publisherFactory: Publisher.Factory): Factory = {
    (metadata: PublishMetadata, context: ActorContext) => {
      // Reusing the existing child matters: a second actorOf with the same name in this context
      // would fail. nsStats.get throws when the metadata carries no stats.
      val ref = context.child("trigger").getOrElse {
        val props = TriggerActor.props(metadata.nsStats.get, publisherFactory(metadata))
        context.actorOf(props, "trigger")
      }
      new PerNamespaceTriggerQueue(ref)
    }
  }

}

class PerNamespaceTriggerQueue(val triggerActorRef: ActorRef) extends TriggerQueue {

  def triggerFunctions(payloads: List[FunctionPayload], sender: ActorRef): Unit = {
    triggerActorRef.tell(InvokeFunctions(payloads), sender)
  }

}
