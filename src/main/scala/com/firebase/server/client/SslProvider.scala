/*
 * Decides whether client connections use TLS and builds the Netty handler that does it. The
 * default scheme and port follow sslEnabled. getHandler builds a fresh context and client-mode
 * engine on each call, with HTTPS hostname checking. ExternalSslProvider uses a client context
 * with session caching off. NullSslProvider turns SSL off, and getHandler then returns None
 * without ever calling its throwing context method.
 */
package com.firebase.server.client

import com.firebase.core.util.QualifiedHostname
import io.netty.buffer.ByteBufAllocator
import io.netty.handler.ssl.{SslContext, SslContextBuilder, SslHandler}

import scala.concurrent.duration._

object SslProvider {

  val External: SslProvider = new ExternalSslProvider()

}

trait SslProvider {

  def sslEnabled: Boolean = true

  def defaultScheme: String = if (sslEnabled) "https" else "http"

  def defaultPort: Int = if (sslEnabled) QualifiedHostname.DEFAULT_SSL_PORT else QualifiedHostname.DEFAULT_HTTP_PORT

  def getHandler(alloc: ByteBufAllocator, host: String): Option[SslHandler] = {
    // A new SslContext is built for every handler, so with the External provider no TLS session is
    // reused across connections.
    if (sslEnabled) Some(createHandler(createSslContext, host, alloc)) else None
  }

  private[client] def handshakeTimeout: Duration = 30 seconds

  private[client] def createSslContext: SslContext

  private[client] def createHandler(context: SslContext,
                                    host: String,
                                    alloc: ByteBufAllocator): SslHandler = {
    // The host is the name the HTTPS endpoint identification checks the server certificate
    // against. The peer port is fixed at 443 whatever port the connection really uses.
    val engine = context.newEngine(alloc, host, 443)
    engine.setUseClientMode(true)
    val params = engine.getSSLParameters
    params.setEndpointIdentificationAlgorithm("HTTPS")
    engine.setSSLParameters(params)
    val handler = new SslHandler(engine)
    // With the default, handshakes that take longer than 30000 ms fail.
    handler.setHandshakeTimeoutMillis(handshakeTimeout.toMillis)
    handler
  }

}

class ExternalSslProvider extends SslProvider {
  override private[client] def createSslContext: SslContext = {
    SslContextBuilder.forClient()
      .sessionCacheSize(0)
      .build()
  }
}

object NullSslProvider extends SslProvider {
  override def sslEnabled: Boolean = false
  override private[client] def createSslContext: SslContext = throw new NotImplementedError("SSL is disabled")
}
