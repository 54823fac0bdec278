package com.firebase.server.realtime

import com.firebase.core.NamespaceBundle
import com.firebase.core.util.ClientInfo
import com.firebase.server.http.{HttpErrorEncoder, HttpRequestParameters}
import com.firebase.server.rest.billingHeaders
import com.firebase.server.router.NettyLogging
import io.netty.channel.{ChannelFutureListener, ChannelHandlerContext, ChannelInboundHandlerAdapter}

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

object RestStreamHandler {
  final val KEEP_ALIVE = "keep-alive"
  /**
   * 30 000 ms. A connected stream that has sent no event for this long gets a keep-alive event.
   */
  final val KEEP_ALIVE_THRESHOLD = 30.seconds.toMillis
}

abstract class RestStreamHandler(bundle: NamespaceBundle,
                                 remoteClientInfo: ClientInfo,
                                 origin: Option[String],
                                 params: HttpRequestParameters)
                                (implicit executionContext: ExecutionContext)
extends ChannelInboundHandlerAdapter with NettyLogging {

  private var onDisconnect: Option[() => Unit] = None

  /**
   * Per handler instance, so a stream sends at most one 500 response however many futures fail.
   */
  private[this] var sent500 = false

  /**
    * Sets the supplied disconnect callback to be run when the channel
    * associated with this context is closed. There can be only one such
    * callback per context, so the last one written will win.
    *
    * Returns true if the callback will be called on connection close. False
    * indicates that the connection was already closed, in which case the
    * callback has been run immediately.
    */
  protected def setOnDisconnect(ctx: ChannelHandlerContext, cb: () => Unit): Boolean = {
    // Only one callback is kept, so an earlier one is replaced and will not run on close.
    onDisconnect = Some(cb)
    val active = ctx.channel.isActive
    if (!active) cb()
    active
  }

  protected def init(ctx: ChannelHandlerContext): Unit

  protected def write500(ctx: ChannelHandlerContext, throwable: Throwable): Unit = {
    if (!sent500) {
      sent500 = true
      error(s"${getClass.getSimpleName} received a failed future", throwable)
      // Only the first call sends the 500; later calls are a no-op.
      val resp = HttpErrorEncoder.render500(headers = billingHeaders(bundle))
      // The CLOSE listener closes the channel once the 500 is written, which ends the stream.
      ctx.writeAndFlush(resp.response).addListener(ChannelFutureListener.CLOSE)
    }
  }

  /**
   * Final, so subclasses set up through init, which runs when the handler joins the pipeline.
   */
  final override def handlerAdded(ctx: ChannelHandlerContext): Unit = init(ctx)

  final override def channelInactive(ctx: ChannelHandlerContext): Unit = {
    onDisconnect.foreach(_())
  }

  final override def channelRead(ctx: ChannelHandlerContext, msg: scala.Any): Unit = {
    // Any inbound message closes the stream.
    ctx.close()
  }
}
