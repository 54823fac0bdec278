/*
 * Relays profiler log messages to one outbound connection and ends that relay. Open, log and stop
 * messages go to the connection; a stop message or a closed-listener notice stops the actor, and
 * postStop then sends a final stop.
 */
package com.firebase.core.namespace.profiler

import akka.actor.{Props, ActorRef, Actor}
import com.firebase.core.namespace.client.OutboundConnection
import com.firebase.util.logging.Logging

sealed trait ProfilerActorClientMessage

sealed trait OutboundLogMessage extends ProfilerActorClientMessage

case object OpenLogListener extends OutboundLogMessage
case class OperationLog(operation: VisibleProfilerEvent) extends OutboundLogMessage
case object StopLogListener extends OutboundLogMessage

case class LogListenerClosed(pc: ProfilerClient) extends ProfilerActorClientMessage

object ProfilerClientActor {
  def props(listener: OutboundConnection[OutboundLogMessage],
            profilerActor: ActorRef): Props = Props(classOf[ProfilerClientActor], listener, profilerActor)
}

class ProfilerClientActor(listener: OutboundConnection[OutboundLogMessage],
                          profilerActor: ActorRef) extends Actor with Logging {

  override def receive: Receive = {
    case operation: ProfilerActorClientMessage => operation match {
      case log: OutboundLogMessage =>
        listener.send(log)
        // The stop message has just been forwarded, so postStop sends StopLogListener to the
        // connection a second time.
        if(log == StopLogListener) {
          context stop self
        }
      case LogListenerClosed(profilerClient) =>
        // The profiler drops this client before the actor stops.
        profilerActor !  RemoveProfilerListener(profilerClient)
        context stop self
    }
    case other => error("Unhandled message in ProfilerClientActor: " + other)
  }

  /**
   * Left empty so a restart skips the default postStop call and sends no StopLogListener.
   */
  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {}

  override def postStop() {
    listener.send(StopLogListener)
    super.postStop()
  }
}
