package com.firebase.server.router

import com.firebase.core.stats.GlobalStats
import com.firebase.server.router.decoder.NamespaceRequest
import scala.concurrent.{ExecutionContext, Future}

/**
 * Passes a message through to the real request handler once a barrier has been cleared.
 * @param barrier The barrier that must pass before invoking the real handler
 */
case class DelayedNamespaceRequestHandler(realHandler: NamespaceRequestHandler,
                                          barrier: Future[Unit]) extends PipelinedChannelHandler[NamespaceRequest] {
  /**
   * The message is held until the barrier completes and is then passed on unchanged to
   * realHandler.
   */
  override def handleMessage(msg: NamespaceRequest, writer: PipelinedChannelWriter): Unit = {
    // Callbacks on the barrier run on the writer's execution context.
    implicit val ctx: ExecutionContext = writer.executionContext
    GlobalStats.logDelayedNamespaceRequest()
    // onComplete ignores the outcome, so realHandler runs even when the barrier fails.
    barrier.onComplete(_ => realHandler.handleMessage(msg, writer))
  }

  override def releasable: Boolean = false

  /** Delegate statistics gathering to the underlying handler. */
  override def statsName: String = realHandler.statsName
}

/**
 * Lets callers build delayed handlers through the HandlerDelayer interface.
 */
object DelayedNamespaceRequestHandler extends HandlerDelayer {
  override def delayed(realHandler: NamespaceRequestHandler, barrier: Future[Unit]): PipelinedChannelHandler[NamespaceRequest] =
    DelayedNamespaceRequestHandler(realHandler, barrier)
}
