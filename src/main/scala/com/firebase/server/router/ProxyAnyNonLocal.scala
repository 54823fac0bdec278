/*
 * Gives every non-local request one treatment: it is proxied to the owner's internal qualified
 * hostname. It supplies the single method UniformNonLocalHandling asks for, so NonZone and
 * NonLocal requests both get proxied.
 */
package com.firebase.server.router

import com.firebase.core.namespace.cluster.OwnershipState
import com.firebase.server.rest.ProxyProvider
import com.firebase.server.router.decoder.NamespaceRequest
import scala.concurrent.ExecutionContext

trait ProxyAnyNonLocal extends UniformNonLocalHandling {
  this: NamespaceRequestHandler =>
  protected def proxyProvider: ProxyProvider
  override def handleAnyNonLocal(msg: NamespaceRequest, writer: PipelinedChannelWriter, owner: OwnershipState)
                                (implicit context: ExecutionContext): Unit =
    proxyProvider.proxy(msg, writer, owner.internalQualifiedHostname)
}
