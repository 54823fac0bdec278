/*
 * Streams messages to one HTTP client as server-sent events on a Netty channel. Events sent before
 * the response headers are held in a buffer and written in order once a subclass calls
 * setHeadersSent. Each event sent without closing restarts a timer that later sends a keep-alive
 * event. Cancelling the client sends a final event and closes the channel once that write
 * completes.
 */
package com.firebase.server.realtime

import com.firebase.core.NamespaceBundle
import com.firebase.core.metadata.VersionedProperty
import com.firebase.core.namespace.client.OutboundConnection
import com.firebase.core.util.QualifiedHostname
import com.firebase.server.networking.BufferRenderable
import com.firebase.server.response.messages.{ContentTypes, CustomHeaders}
import com.firebase.server.router.{EventLooped, NettyLogging}
import io.netty.buffer.{ByteBuf, ByteBufAllocator, Unpooled}
import io.netty.channel.{ChannelFuture, ChannelFutureListener, ChannelHandlerContext}
import io.netty.handler.codec.http._
import io.netty.util.CharsetUtil
import io.netty.util.concurrent.{EventExecutor, ScheduledFuture}

import scala.collection.mutable.Queue
import scala.concurrent.duration._

/**
  * WARNING: all RestStreamListener code runs on the ctx' executor.
  */
abstract class RestStreamListener[MessageType](ctx: ChannelHandlerContext,
                                               origin: Option[String],
                                               bundle: NamespaceBundle)
  extends OutboundConnection[MessageType] with EventLooped with NettyLogging {

  import com.firebase.server.realtime.RestStreamHandler._

  /**
   * While false, queueSendEvent buffers events instead of writing them.
   */
  protected var headersSent = false

  /**
   * Pairs of event name and payload awaiting the headers, replayed in arrival order.
   */
  private[this] val queue: Queue[(String, ByteBuf)] = Queue.empty
  private[this] val allocator: ByteBufAllocator = ctx.alloc

  final override def eventExecutor: EventExecutor = ctx.executor
  implicit protected val renderable: BufferRenderable = new BufferRenderable(allocator)

  /**
   * The flag flips only after sendHeaders, whose assert needs it false, and before the replay, so
   * queued events are written rather than queued again.
   */
  protected def setHeadersSent(): Unit = {
    sendHeaders()
    headersSent = true
    queue.foreach { case (event, msg) => queueSendEvent(event, msg) }
    queue.clear()
  }

  private[this] def sendHeaders(): Unit = {
    assert(!headersSent)

    val resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)
    resp.headers.add(HttpHeaders.Names.CONTENT_TYPE, ContentTypes.TEXT_EVENT_STREAM)
    resp.headers.add(HttpHeaders.Names.CACHE_CONTROL, "no-cache")
    resp.headers().add(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, origin.getOrElse("*"))

    VersionedProperty.unwrapVersion(bundle.metadata.uuid)
      .foreach(x => resp.headers.add(CustomHeaders.X_FIREBASE_UUID, x))
    bundle.project.foreach(project => {
      resp.headers().add(CustomHeaders.X_FIREBASE_PROJECT_ID, project.id)
      resp.headers().add(CustomHeaders.X_FIREBASE_PROJECT_NUMBER, project.number)
    })

    HttpHeaders.setKeepAlive(resp, false)
    ctx.writeAndFlush(resp)
  }

  /**
   * Sends a "keep-alive" event whose data is the text null; errors are logged and not rethrown out
   * of the scheduled task.
   */
  private[this] object KeepAlive extends Runnable {
    override def run(): Unit = {
      try {
        queueSendEvent(RestStreamHandler.KEEP_ALIVE, encodeString("null"))
      } catch {
        case t: Throwable =>
          error(s"${getClass.getSimpleName} KeepAlive hit an error", t)
      }
    }
  }

  private[this] var keepAliveFuture: Option[ScheduledFuture[_]] = None

  /**
   * On a closed channel the payload buffer is released and nothing is written. With closeAfter,
   * the channel closes when the write completes and no keep-alive is scheduled.
   */
  final protected def queueSendEvent(evt: String, msg: ByteBuf, closeAfter: Boolean = false): Unit = {
    inEventLoop {
      if (ctx.channel().isOpen) {
        if (headersSent) {
          val future = sendEvent(evt, msg)
          if (closeAfter) {
            future.addListener(ChannelFutureListener.CLOSE)
          } else {
            resetKeepAlive()
          }
        } else {
          queue += evt -> msg
        }
      } else {
        msg.release()
      }
    }
  }

  /**
   * Cancels any pending keep-alive without interrupting it and schedules one 30000 ms later, so it
   * fires only after 30 s with no other event; each keep-alive send reschedules the next.
   */
  private[this] def resetKeepAlive(): Unit = {
    keepAliveFuture.map(_.cancel(false))
    keepAliveFuture = Some(ctx.executor.schedule(KeepAlive, KEEP_ALIVE_THRESHOLD, MILLISECONDS))
  }

  private[this] def sendEvent(evt: String, json: ByteBuf): ChannelFuture = {
    // Server-sent event framing: an "event" line, then a "data" line holding the payload.
    val compositeBuffer = Unpooled.wrappedBuffer(
      encodeString(s"event: $evt\ndata: "), json, encodeString("\n\n")
    )
    ctx.writeAndFlush(compositeBuffer)
  }

  /**
   * The buffer is sized to the UTF-8 byte count, e.g. 4 bytes for "null".
   */
  final protected def encodeString(s: String): ByteBuf = {
    val bytes = s.getBytes(CharsetUtil.UTF_8)
    allocator.buffer(bytes.length).writeBytes(bytes)
  }

  final override def reset(target: QualifiedHostname): Unit = {
    inEventLoop(ctx.close())
  }

  /**
   * The reason becomes the data of a "cancel" event, after which the channel closes.
   */
  final override def shutdownClient(reason: String): Unit = {
    inEventLoop(queueSendEvent("cancel", encodeString(reason), closeAfter = true))
  }
}
