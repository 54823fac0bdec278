/*
 * Collapses a namespace request handler's NonZone and NonLocal cases into one handleAnyNonLocal
 * call, passing the request, writer and ownership state through unchanged. Both overrides are
 * final, so a mixin can only supply handleAnyNonLocal. ProxyAnyNonLocal does this by proxying to
 * the owner.
 */
package com.firebase.server.router

import com.firebase.core.namespace.cluster.{NonLocal, NonZone, OwnershipState}
import com.firebase.server.router.decoder.NamespaceRequest
import scala.concurrent.ExecutionContext

trait UniformNonLocalHandling {
  this: NamespaceRequestHandler =>
  def handleAnyNonLocal(msg: NamespaceRequest, writer: PipelinedChannelWriter, owner: OwnershipState)
                       (implicit context: ExecutionContext): Unit

  override final def handleNonZone(msg: NamespaceRequest, nonZone: NonZone, writer: PipelinedChannelWriter)
                                  (implicit context: ExecutionContext): Unit =
    handleAnyNonLocal(msg, writer, nonZone)

  override final def handleNonLocal(msg: NamespaceRequest, nonLocal: NonLocal, writer: PipelinedChannelWriter)
                                   (implicit context: ExecutionContext): Unit =
    handleAnyNonLocal(msg, writer, nonLocal)
}
