package com.firebase.server.router

import com.firebase.core.stats.GlobalStats
import com.firebase.util.logging.Logging
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandler.Sharable
import io.netty.channel._
import io.netty.util.CharsetUtil

object OverloadModeHandler {
  val pendingTasksThresholdPropertyKey = "overload.pending_tasks_threshold"

  val OVERLOAD_MODE_RESPONSE = {
    val buf = Unpooled.copiedBuffer("""HTTP/1.1 503 Service Unavailable
                |Connection: close
                |Content-Length: 0
              """.stripMargin, CharsetUtil.UTF_8)
    // CR LF CR LF terminates the header block
    buf.writeBytes(Array[Byte](13, 10, 13, 10))

    // Wrapped as unreleasable because this one buffer is shared by every rejected channel, and
    // Netty releases a buffer after writing it.
    Unpooled.unreleasableBuffer(buf)
  }
}

/**
  * Handler used to reject requests if the server is in "overload mode" (such as if there are too many pending
  * tasks in the {Firebase}WorkerGroup).
  *
  * The logic here is simple: if the server is in overload mode, then all requests will be rejected by writing a
  * 503 response, after which the connection is closed, which means the server will not receive
  * more requests from that channel. When the server is not in overload mode, this handler will be
  * removed from the pipeline within which it lives, and thus requests will be handled
  * normally.
  *
  * Note on lifetime: This handler should be equivalent to a per-channel handler, i.e. once it is removed from the pipeline
  * for a channel, it should not be added again.
  *
  * Note: This class does not contain any mutable state.
  *
  * @param threshold The value (if any) that the pending task count must reach for the server to be in overload mode.
  */
@Sharable
class OverloadModeHandler(val threshold: Option[Long]) extends ChannelInboundHandlerAdapter with Logging {
  import OverloadModeHandler._

  /**
    * If the number of pending tasks in the {Firebase}WorkerGroup reaches the configured threshold, then this server
    * is in overload mode.
    *
    * @return True if the pending task count reaches the threshold (if any), false otherwise.
    */
  def isPendingTasksOverThreshold: Boolean = threshold match {
    case None => false
    case Some(pendingTaskThreshold) =>
      // Reaching the threshold counts as overload, e.g. threshold 100 with 100 pending tasks
      // rejects. Every positive check is recorded in the stats.
      if (GlobalStats.getFirebaseWorkerGroupPendingTasks >= pendingTaskThreshold) {
        GlobalStats.logOverloadModePendingTasks()
        true
      } else false
  }

  /**
    * @return True if this server is in overload mode
    */
  def isOverloadMode: Boolean = isPendingTasksOverThreshold

  override def handlerAdded(ctx: ChannelHandlerContext): Unit = {
    if (isOverloadMode) {
      // The wrapper has its own reader index, so writing it never consumes the readable bytes of
      // the shared buffer for later channels.
      val buff = Unpooled.wrappedBuffer(OVERLOAD_MODE_RESPONSE)
      // Closing once the flush completes means no further requests are read from this channel.
      ctx.writeAndFlush(buff).addListener(ChannelFutureListener.CLOSE)
    } else {
      // Overload is checked only once, when the handler is added; after removal, later requests on
      // this channel are never rejected.
      ctx.pipeline.remove(this)
    }
  }
}
