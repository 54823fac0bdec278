/*
 * Serves the .inspect REST endpoints. Plain GET requests go through a router built from a table of
 * sub-path handlers, which by default maps "concurrents" to a handler that sends an admin message
 * to the namespace queue. A streaming request for .inspect/profile instead turns the connection
 * into a live stream by rebuilding its Netty pipeline. Streaming requests with no auth token, or
 * with a one-segment path, are denied first.
 */
package com.firebase.server.rest

import com.firebase.core.NamespaceBundle
import com.firebase.core.namespace.{AdminEnvelope, GetConcurrentsList}
import com.firebase.core.namespace.profiler.ProfilerAuth
import com.firebase.core.security.SecurityClaims
import com.firebase.server.realtime.OperationsStreamHandler
import com.firebase.server.router.PipelinedChannelWriter
import com.firebase.server.router.decoder.NamespaceRequest
import io.netty.channel.ChannelHandlerContext

import scala.concurrent.{ExecutionContext, Future}

/**
 * Handles API requests for .inspect endpoints.
 *
 * @param getRoutes a map of routes to route handlers for GET methods; subclasses may replace getHandlers
 */
abstract class RestInspectHandler(
  getRoutes: Seq[(String, NamespaceRouteHandler)] = RestInspectHandler.getRoutes) extends RestHandler {

  override def statsName: String = "inspect"

  val getHandlers: RestRouter[RequestData, HandlerResult] = RestRouter(".inspect", getRoutes:_*)

  /**
   * Upgrades .inspect/profile queries to a streaming response.
   */
  override def handleStreaming(
      msg: NamespaceRequest,
      writer: PipelinedChannelWriter,
      bundle: NamespaceBundle,
      claims: SecurityClaims)(implicit context: ExecutionContext): Unit = {
    (claims.authToken.isEmpty || msg.path.length == 1) match {
      // Either missing auth-token claims or a bare ".inspect" path with nothing after it is enough
      // to deny.
      case true => handleHttpResponse(
          msg,
          writer,
          RestError.AccessDenied,
          Some(bundle))
      case false => msg.path match {
        case Seq(".inspect", "profile") => writer.upgrade((ctx: ChannelHandlerContext) => {
          val pipeline = ctx.pipeline()
          // The HTTP and Firebase codec and aggregator stages are stripped so the stream handler
          // receives the raw channel traffic.
          pipeline.remove("decoder")
          pipeline.remove("aggregator")
          pipeline.remove("firebaseencoder")
          pipeline.remove("firebasedecoder")
          pipeline.remove("decodedaggregator")
          // A missing Origin header and the literal string "null" both become None.
          val origin = Option(msg.request.headers().get("Origin")).filterNot(_ == "null")

          // The stream handler takes the "chooser" stage's place and gets profiler auth derived
          // from the caller's claims.
          pipeline.replace("chooser", "ProfileStreamer", new OperationsStreamHandler(
            bundle,
            msg.clientInfo,
            msg.path,
            origin,
            msg.params,
            ProfilerAuth.fromClaims(claims))(context))
        })
        // Other sub-paths, such as concurrents, fall back to the parent's streaming handling.
        case _ => super.handleStreaming(msg, writer, bundle, claims)(context)
      }
    }
  }

  override def handleGet(request: RequestData)
                        (implicit context: ExecutionContext): Future[HandlerResult] = {
    // The router was built with the ".inspect" prefix and receives the request's full path.
    getHandlers.route(request, request.path)
  }
}

object RestInspectHandler {
  /**
   * Handles .inspect/concurrents requests by sending a GetConcurrentsList admin message to the
   * namespace's queue. Requests without credentials are denied.
   */
  private val handleGetConcurrents = new NamespaceRouteHandler {
    override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
      // This check uses the request's creds, not the auth-token claim that the streaming path
      // checks.
      if (msg.creds.isEmpty) {
        RestError.AccessDenied
      } else {
        // The queue's reply is turned into a success response.
        RestFutureHelper(msg.nsBundle.queue.send(AdminEnvelope(msg.claims, GetConcurrentsList))).toSuccessData
      }
    }
  }

  /**
   * Handlers for ".inspect" endpoints
   */
  val getRoutes = Seq[(String, NamespaceRouteHandler)](
    "concurrents" -> handleGetConcurrents
  )
}
