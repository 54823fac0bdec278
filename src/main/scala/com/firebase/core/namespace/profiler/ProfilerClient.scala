/*
 * Wraps the profiler actor's reference, turning stream lifecycle calls and operation events into
 * messages to that actor. Equality and hash depend only on the actor reference, so two clients
 * sharing an actor are equal whatever their profilerAuth.
 */
package com.firebase.core.namespace.profiler

import akka.actor.ActorRef

class ProfilerClient(private val actorRef : ActorRef, val profilerAuth : ProfilerAuth) {

  def stopStream() {
    actorRef ! StopLogListener
  }

  def streamClosed() {
    // The message carries this client itself, so the receiver can match it against the clients it
    // holds.
    actorRef ! LogListenerClosed(this)
  }

  def sendOperation(op : VisibleProfilerEvent) {
    actorRef ! OperationLog(op)
  }

  def startStream() {
    actorRef ! OpenLogListener
  }

  override def equals(obj: Any): Boolean = {
    obj match {
      case that: ProfilerClient =>
        actorRef == that.actorRef
      case _ => false
    }
  }

  override def hashCode(): Int = {
    actorRef.hashCode()
  }
}
