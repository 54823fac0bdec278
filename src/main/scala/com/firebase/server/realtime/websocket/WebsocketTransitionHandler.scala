/*
 * Turns an HTTP request routed to a namespace into a websocket session. Each of the three handler
 * entry points runs the same upgrade. A non-GET request gets a 400 and the channel closes. A GET
 * request has its HTTP handlers stripped from the pipeline and goes through the websocket
 * handshake. A listener on the handshake future then either creates a realtime client, whose
 * transport is a WebSocketHandler added to the pipeline, or sends a Reset or Shutdown message and
 * closes the channel.
 */
package com.firebase.server.realtime.websocket

import com.firebase.core.NamespaceBundle
import com.firebase.core.namespace.{VisibleOperationFailure, WrongServerResult}
import com.firebase.core.namespace.cluster.Local
import com.firebase.server.http.HttpErrorEncoder
import com.firebase.server.protocol.{ConnectionMessage, Reset, Shutdown}
import com.firebase.server.realtime.{RealtimeClient, RealtimeClientManager, Transport}
import com.firebase.server.response.FirebaseEncoder
import com.firebase.server.response.messages.CustomHeaders._
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.server.router.{NamespaceRequestHandler, NettyLogging, PipelinedChannelWriter}
import com.firebase.util.misc.StringHelpers
import io.netty.channel.{ChannelFuture, ChannelFutureListener, ChannelHandlerContext}
import io.netty.handler.codec.http._
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

class WebsocketTransitionHandler(private[this] val ctx: ChannelHandlerContext,
                                 private[this] val clientManager: RealtimeClientManager)
  extends NamespaceRequestHandler with NettyLogging {
  import WebSocketHandler.ENCODER

  override def statsName: String = "websocket"

  def handleLocalRequest(msg: NamespaceRequest, local: Local, bundle: NamespaceBundle, writer: PipelinedChannelWriter)(implicit context: ExecutionContext): Unit = {
    // The upgrade only starts here; the writer is finished right away, without waiting for the
    // asynchronous handshake to complete.
    upgrade(msg, createClientListener(msg, bundle))
    writer.finish()
  }

  override def handleError(msg: NamespaceRequest, err: VisibleOperationFailure, writer: PipelinedChannelWriter)(implicit context: ExecutionContext): Unit = {
    upgrade(msg, shutdownListenerGeneric(msg.namespace, err.reason))
    writer.finish()
  }

  override def handleWrongServer(msg: NamespaceRequest, err: WrongServerResult, writer: PipelinedChannelWriter)(implicit context: ExecutionContext): Unit = {
    upgrade(msg, resetListener(err.redirectHostname, msg.namespace))
    writer.finish()
  }

  /**
   * Renders the message with ENCODER, sends it via WebSocketHandler.sendErrorToChannel and closes
   * the channel once that write completes. If rendering fails, it logs the message truncated to 1k
   * and closes at once. maybeNamespace is used only in the log line.
   */
  private def writeErrorToChannel(msg: ConnectionMessage, maybeNamespace: String): Unit = {
    ENCODER.render(msg) match {
      case Success(data) =>
        WebSocketHandler.sendErrorToChannel(ctx.channel())(data)
          .addListener(ChannelFutureListener.CLOSE)
      case Failure(t) =>
        error(s"Namespace $maybeNamespace failed to write error to channel: ${StringHelpers.possiblyTruncate1k(msg.toString)}", t)
        ctx.close()
    }
  }

  /**
   * Passed to the client manager to build the transport. The handler is inserted ahead of
   * "catchall" as "ws" on the context's executor, and auto-read is switched on so incoming data
   * reaches it.
   */
  private def transportFn(rtClient: RealtimeClient): Transport = {
    val conn = new WebSocketHandler(ctx.channel(), rtClient, ctx.executor())

    ctx.pipeline().addBefore(ctx.executor(), "catchall", "ws", conn)
    ctx.channel().config().setAutoRead(true)
    conn
  }

  private def upgrade(req: NamespaceRequest, continuation: ChannelFutureListener): Unit = {
    // Only GET can be upgraded. Otherwise the 400 carries whichever of uuid, project id and
    // project number are queued on the context.
    if (req.request.getMethod != HttpMethod.GET) {
      var headers = Map.empty[String, String]
      FirebaseEncoder.dequeueUuid(ctx).foreach { uuid => headers = headers.updated(X_FIREBASE_UUID, uuid) }
      FirebaseEncoder.dequeueProjectId(ctx).foreach { projectId => headers = headers.updated(X_FIREBASE_PROJECT_ID, projectId) }
      FirebaseEncoder.dequeueProjectNumber(ctx).foreach { projectNumber => headers = headers.updated(X_FIREBASE_PROJECT_NUMBER, projectNumber) }
      ctx.channel().writeAndFlush(HttpErrorEncoder.render400(headers = headers))
        .addListener(ChannelFutureListener.CLOSE)
    } else {
      // These HTTP-side handlers must be removed before the handshake, so that traffic after the
      // upgrade is no longer fed through them.
      val pipeline = ctx.pipeline()
      pipeline.remove("chooser")
      pipeline.remove("firebasedecoder")
      pipeline.remove("firebaseencoder")
      pipeline.remove("decodedaggregator")

      doWebSocketHandshake(req) match {
        // The continuation runs when the handshake write completes. On None, the
        // unsupported-version response has already been sent, so the channel is just closed.
        case Some(future) => future.addListener(continuation)
        case None => ctx.close()
      }
    }
  }

  private[this] def createClient(req: NamespaceRequest, bundle: NamespaceBundle): Unit =
    // If client creation fails, the returned ConnectionMessage is written to the channel, which
    // then closes.
    clientManager.getClient(req, bundle)(transportFn).onError(writeErrorToChannel(_, req.namespace))

  def getWebSocketLocation(req: HttpRequest): String = "wss://" + req.headers().get("Host") + req.getUri

  private def doWebSocketHandshake(d: NamespaceRequest): Option[ChannelFuture] = {
    // No subprotocols (null) and no extensions are allowed. A null handshaker means the client's
    // websocket version is unsupported.
    val wsFactory = new WebSocketServerHandshakerFactory(getWebSocketLocation(d.request), null, false)
    val handshaker = wsFactory.newHandshaker(d.request)
    if (handshaker == null) {
      WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel())
      None
    } else {
      val headers = new DefaultHttpHeaders
      // The queued headers are dequeued here so they go out on the handshake response; the non-GET
      // branch dequeues them for its 400 instead.
      FirebaseEncoder.dequeueUuid(ctx).foreach(x => headers.set(X_FIREBASE_UUID, x))
      FirebaseEncoder.dequeueProjectId(ctx).foreach(x => headers.set(X_FIREBASE_PROJECT_ID, x))
      FirebaseEncoder.dequeueProjectNumber(ctx).foreach(x => headers.set(X_FIREBASE_PROJECT_NUMBER, x))
      Some(handshaker.handshake(ctx.channel(), d.request, headers, ctx.channel().newPromise()))
    }
  }

  /**
   * Wraps a by-name action that runs inside withRenamedThread(ctx) only if the future succeeded;
   * on failure the channel is closed instead.
   */
  private[this] def futureListener(onSuccess: => Unit) = {
    new ChannelFutureListener {
      def operationComplete(future: ChannelFuture): Unit = {
        withRenamedThread(ctx) {
          if (future.isSuccess) {
            onSuccess
          } else {
            ctx.close()
          }
        }
      }
    }
  }

  /**
   * After the handshake, sends a Reset naming the redirect hostname, then closes.
   */
  private[this] def resetListener(domain: com.firebase.core.util.QualifiedHostname, namespace: String) =
    futureListener(writeErrorToChannel(Reset(domain), namespace))

  /**
   * After the handshake, sends a Shutdown carrying the failure's reason, then closes.
   */
  private[this] def shutdownListenerGeneric(namespace: String, message: String) =
    futureListener(writeErrorToChannel(Shutdown(message), namespace))

  /**
   * After a successful handshake, asks the client manager for a client.
   */
  private[this] def createClientListener(req: NamespaceRequest, bundle: NamespaceBundle) =
    futureListener(createClient(req, bundle))
}
