/*
 * Defines the data for sending batches of handoff signals to a host, and the client interface that
 * sends them. A request maps string keys to signals that hold a status string and two millisecond
 * timestamps. A response carries unacked and hang counts. The dummy client returns a completed
 * zero response without sending anything.
 */
package com.firebase.core.namespace.annealing

import java.net.URISyntaxException

import com.firebase.util.time.UnixMilliseconds
import scala.concurrent.Future
import com.firebase.core.util.Hostname

case class HandoffSignalRequest(signals: Map[String,HandoffSignal]) {
  /**
   * Prints only the key count and the keys, never the signal contents; for example, two keys give
   * len=2 followed by the key sequence.
   */
  override def toString: String =
    s"len=${signals.keys.size} ${signals.keys.toSeq}"
}

object HandoffSignalResponse { val NOOP = HandoffSignalResponse(0, 0) }
/**
 * timedout is true only for a positive hang count, so NOOP (0, 0) and any negative hang read as
 * not timed out.
 */
case class HandoffSignalResponse(unacked: Int, hang: Int) { def timedout: Boolean = hang > 0 }

object HandoffSignal {
  val ALREADY_MOVED = "already_moved"
  val ALREADY_DEAD  = "already_dead"
  val STILL_PENDING = "still_pending"
  val INACTIVE      = "inactive"
  val SEMI_ACTIVE   = "semi_active"
  val GRACEFUL      = "graceful"
  val UNGRACEFUL    = "ungraceful"
}
case class HandoffSignal(shutdownStatus: String,
                         shutdownStart: UnixMilliseconds,
                         shutdownDone: UnixMilliseconds)

// Answers every batch with an immediate NOOP response.
object DummyHandoffClient extends HandoffClient {
  override def sendBatch(nss: Hostname, batch: HandoffSignalRequest): Future[HandoffSignalResponse] =
    Future.successful(HandoffSignalResponse.NOOP)
}
trait HandoffClient {
  /**
   * The annotation declares that URISyntaxException may be thrown by the call itself, outside the
   * returned Future.
   */
  @throws[URISyntaxException]
  def sendBatch(nss: Hostname, signals: HandoffSignalRequest): Future[HandoffSignalResponse]
}
