package com.firebase.server.management

import scala.util.{Try, Success, Failure}

import com.firebase.util.logging.Logging
import com.firebase.core.util.ClientInfo
import com.firebase.server.http.HttpRequestParameters
import com.firebase.server.router.{HttpRequestQueue, RequestPair}
import com.firebase.server.router.decoder.{DecodedRequest, ManagementRequest}

import io.netty.channel.{SimpleChannelInboundHandler, ChannelHandlerContext}
import io.netty.handler.codec.http.{FullHttpRequest, HttpHeaders, QueryStringDecoder}

/**
 * This object provides decoding for HTTP requests on the management dispatch.
 */
class ServerManagementDecoder
    (handler: ServerManagementHandler)
    extends SimpleChannelInboundHandler[FullHttpRequest] with Logging {

  private[this] var requestQueue: Option[HttpRequestQueue] = None

  /**
   * Each decoder instance creates one queue on first use and reuses it for every later request on
   * that instance.
   */
  private[this] def requireQueue(ctx: ChannelHandlerContext) = requestQueue match {
    case Some(queue) => queue
    case None =>
      val queue = new HttpRequestQueue(ctx)
      requestQueue = Some(queue)
      queue
  }

  /**
   * Creating the queue when the handler joins the pipeline means it already exists before the
   * first read.
   */
  override def handlerAdded(ctx: ChannelHandlerContext) {
    requireQueue(ctx)
    ()
  }

  override def channelRead0(ctx: ChannelHandlerContext, msg: FullHttpRequest) {
    // A request Netty failed to decode gets no response; the connection is simply closed.
    if (!msg.getDecoderResult.isSuccess) {
      ctx.close()
    } else {
      // Note that the msg (FullHttpRequest) has to be manually retained here.
      // The SimpleChannelInboundHandler will auto-release the msg when its
      // channelRead method returns, unless it is manually retained. We need
      // it to persist until the PipelinedChannelWriter has processed it.
      msg.retain()

      // Set aside parsing exceptions
      val clientInfo = new ClientInfo(ctx.channel.remoteAddress, None)
      val isKeepAlive = HttpHeaders.isKeepAlive(msg)
      // Any exception while parsing the URI or building the request is logged and closes the
      // connection. Empty path segments are dropped, e.g. "/a//b/" becomes List("a", "b").
      Try {
        // Construct a QueryStringDecoder & HttpRequestParameters
        val qs = new QueryStringDecoder(msg.getUri)
        val params = new HttpRequestParameters(Some(qs))

        // Filter the path
        val path = qs.path.split("/").filter(!_.isEmpty).toList

        RequestPair(
          DecodedRequest.addFullReq(msg,
            ManagementRequest(params, isKeepAlive, clientInfo, path)),
          handler
        )

      } match {
        case Success(pair) =>
          requireQueue(ctx).handleRequest(ctx, pair)

        case Failure(e) =>
          info(() => "Failed to parse ManagementRequest from " + clientInfo, e)
          msg.release()
          ctx.close()
          
      }
    }
  }
}
