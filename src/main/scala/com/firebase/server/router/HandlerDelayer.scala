/*
 * Factory that wraps a real namespace request handler with a barrier future, yielding a pipelined
 * handler.
 */
package com.firebase.server.router

import com.firebase.server.router.decoder.NamespaceRequest
import scala.concurrent.Future

trait HandlerDelayer {
  def delayed(realHandler: NamespaceRequestHandler,
              barrier: Future[Unit]): PipelinedChannelHandler[NamespaceRequest]
}
