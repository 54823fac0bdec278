/*
 * Declares the asynchronous contract for sending one function payload with optional namespace
 * stats, a factory type built from publish metadata, and a fallback that only logs.
 */
package com.firebase.core.triggers

import com.firebase.core.stats.NamespaceStats
import com.firebase.util.logging.Logging
import com.firebase.util.triggers.FunctionPayload

import scala.concurrent.Future

trait Publisher {
  def publish(payload: FunctionPayload, stats: Option[NamespaceStats]): Future[Unit]
}

object Publisher {
  /**
   * Builds the publisher of one namespace from its publish metadata.
   */
  type Factory = PublishMetadata => Publisher
}

case class NoOpPublisher(reason: String) extends Publisher with Logging {
  override def publish(payload: FunctionPayload, stats: Option[NamespaceStats]): Future[Unit] = {
    warn(s"publish called on no-op publisher: $reason")
    // Completes immediately, so callers see success though nothing was sent.
    Future.unit
  }
}
