/*
 * Records actor messages through a fixed order of steps: filterMessage decides whether a message
 * is kept and under which sender, recordMessageInternal stores it, and flushMessages hands the
 * store back as a snapshot.
 */
package com.firebase.core.stats.replay

import akka.actor.ActorRef
import com.firebase.core.namespace.OperationResult

trait ActorMessageLog[T] {

  protected def filterMessage(sender: ActorRef, msg: T, result: OperationResult): Option[(ActorRef, T)]

  protected def recordMessageInternal(sender: ActorRef, msg: T): Unit

  def flushMessages(): ActorMessageLogSnapshot[T]

  /**
   * A None from filterMessage drops the message.
   */
  final def recordMessage(sender: ActorRef, msg: T, result: OperationResult): Unit = {
    filterMessage(sender, msg, result).foreach({
      case (newSender, newMsg) =>
        recordMessageInternal(newSender, newMsg)
    })
  }

}
