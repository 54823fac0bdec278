/*
 * Interface for queuing function payloads to trigger, plus a factory type that builds a queue from
 * PublishMetadata and an ActorContext.
 */
package com.firebase.core.triggers

import akka.actor.{ActorContext, ActorRef}
import com.firebase.util.triggers.FunctionPayload

trait TriggerQueue {
  def triggerFunctions(payloads: List[FunctionPayload], sender: ActorRef): Unit
}

object TriggerQueue {
  type Factory = (PublishMetadata, ActorContext) => TriggerQueue
}
