package com.firebase.server.router

import com.firebase.core.NamespaceBundle
import com.firebase.server.rest.{HandlerResult, ProxyProvider, RestHttpResult, ShouldProxyRequest, handleRestHttpResponse}
import com.firebase.server.rest.messages.OptionsResponder
import com.firebase.server.router.decoder.NamespaceRequest
import io.netty.handler.codec.http.FullHttpRequest
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * Interpret the result of a REST operation. If the request was parsed correctly, and
 * REST operation succeeded and it was handled by this server, the result is resolved
 * into a value that can be sent downstream as a response to the client.
 * If the request needs to be handled differently (be proxied to a different server),
 * it will make the request to dispatch the command, and return a successful future with
 * a value of 0. If the request fails to parse, and error message is returned
 */
trait HttpResponseHandler {
  this: NamespaceRequestHandler =>
  protected def proxyProvider: ProxyProvider
  /**
   * The returned future holds 0 when the request was proxied. Otherwise it holds the value from
   * handleRestHttpResponse.
   */
  protected def handleHttpResponse(msg: NamespaceRequest,
                                   writer: PipelinedChannelWriter,
                                   future: Future[HandlerResult],
                                   bundle: Option[NamespaceBundle] = None)
                                  (implicit ctx: ExecutionContext): Future[Int]
  = future transform {
    case Success(s: ShouldProxyRequest) =>
      // The proxy is started and not awaited, so the result is 0 at once.
      proxyProvider.proxy(msg, writer, s.target)
      Success(0)
    case Success(r: RestHttpResult) =>
      def fn() = handleRestHttpResponse(msg, writer, Success(r))
      // When a bundle is given, encoding allocations are counted against its stats. Try turns an
      // exception thrown while writing into a failed future.
      Try(if (bundle.isDefined) bundle.get.stats.measureEncodingBytesAllocated(fn())
      else fn())
    // A failed operation is still passed to handleRestHttpResponse so the client gets an error
    // response.
    case Failure(fail) => Try(handleRestHttpResponse(msg, writer, Failure(fail)))
  }
  /**
   * Responds to a CORS preflight OPTIONS request.
   *
   * @param writer The writer on which the response should go
   * @param m      The OPTIONS request.
   */
  protected final def handleOptionsRequest(writer: PipelinedChannelWriter, m: FullHttpRequest): Unit = {
    // An Origin header whose value is the literal string "null" is treated as absent.
    val origin = Option(m.headers get "Origin").filterNot(_ == "null")
    val requestHeaders = Option(m.headers get "Access-Control-Request-Headers")
    val res = new OptionsResponder(origin, requestHeaders)
    writer.writeAndFinish(res)
  }
}
