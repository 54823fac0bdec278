package com.firebase.core.namespace

import akka.actor.ActorRef
import akka.pattern.{ask, AskTimeoutException}
import akka.util.Timeout

import scala.concurrent.{ExecutionContext, Future}

import com.firebase.core.namespace.client.LatencyTracking
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.logging.Logging

class NamespaceQueue(private[namespace] val ref: ActorRef,
                     override protected val nsStats: NamespaceStats)
  extends Logging
  with LatencyTracking {

  /**
    * Send to the namspace queue, wait for response, recover from timeouts into
    * DeadActor or OperationResult.DEADLINE_EXCEEDED
    */
  def send(msg: NamespaceEnvelope)
          (implicit localCtx: ExecutionContext): Future[VisibleOperationResult] = {
    // Not pretty, but we're stuck passing the creationTimeMillis through
    // the layers in order to track both channel send and queue block time in
    // one latency track.
    val startTime = msg.creationTimeMillis
    // Each message carries its own deadline, so the ask timeout varies per call rather than being
    // fixed for the queue.
    implicit val timeout = Timeout(msg.timeout)

    // Use explicit Timeout
    (ref ? msg)
      .mapTo[VisibleOperationResult]
      .recover {
        case e: AskTimeoutException =>
          // Akka fails an ask to an already-terminated actor with this text, which separates a
          // dead actor from a slow one.
          if (e.getMessage contains "had already been terminated") {
            DeadActor
          } else {
            OperationResult.DEADLINE_EXCEEDED
          }
      } andThen { case _ =>
        // Latency runs from message creation, so it includes time spent before the ask as well as
        // the queue wait.
        val endTime = System.currentTimeMillis()
        logLatency(msg.name, endTime - startTime)
      }
  }

  /**
   * Fire-and-forget: no timeout, no reply and no latency logging.
   */
  def dispatch(msg: NamespaceEnvelope): Unit =
    ref ! msg
}
