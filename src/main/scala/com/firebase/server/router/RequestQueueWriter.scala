package com.firebase.server.router

import com.firebase.util.logging.Logging
import io.netty.buffer.ByteBufAllocator
import io.netty.channel.{Channel, ChannelFuture, ChannelHandlerContext, EventLoopGroup}
import io.netty.util.concurrent.EventExecutor

/**
  * Channel writer that utilizes an HttpRequestQueue to ensure pipelined responses are sent
  * in the right (FIFO) order.
  *
  * NOTE: See HttpRequestQueue for information about ChannelFuture handoff.
  *
  * The object should only be used for ONE HTTP request per instance
  */
class RequestQueueWriter(requestQueue: HttpRequestQueue) extends PipelinedChannelWriter with Logging {
  private var finished = false
  private var currentFuture: ChannelFuture = null
  override val eventExecutor: EventExecutor = requestQueue.ctx.executor

  override def eventLoop: EventLoopGroup = requestQueue.ctx.channel.eventLoop

  /**
   * Each write replaces the stored future, so only the last write's future is passed to
   * endResponse.
   */
  override def write(msg: AnyRef): Unit = inEventLoop {
    currentFuture = requestQueue.ctx.writeAndFlush(msg)
  }

  override def upgrade(f: ChannelHandlerContext => Unit): Unit = inEventLoop {
    // The request is ended in the queue with no write future before f takes over the context.
    requestQueue.endResponse(None)
    f(requestQueue.ctx)
  }

  override def writeAndFinish(msg: AnyRef): Unit = inEventLoop {
    write(msg)
    finish()
  }

  override def finish(): Unit = inEventLoop {
    if (!finished) {
      // Option turns a null future into None when nothing was written.
      requestQueue.endResponse(Option(currentFuture))
      finished = true
    } else {
      error("Tried to finish a request that has already been finished")
    }
  }

  override def close(): Unit = inEventLoop {
    requestQueue.ctx.close()
  }

  override def alloc: ByteBufAllocator = requestQueue.ctx.alloc

  override def channel(): Channel = requestQueue.ctx.channel()
}
