package com.firebase.server.router.decoder

import io.netty.channel.{ChannelHandlerContext, ChannelInboundHandlerAdapter}
import io.netty.handler.codec.http.FullHttpRequest
import java.util

/**
 * Maintains two separate queues: one for decoded [[NamespacePipelineRequest]]
 * objects and the other for aggregated [[FullHttpRequest]] objects.
 * When a pairing of these two objects is complete, this handler produces a
 * single [[DecodedRequest]] for the handlers further down the pipeline.
 */
class DecodedHttpObjectAggregator extends ChannelInboundHandlerAdapter {

  /**
   * Both queues are FIFO, so the nth decoded request always pairs with the nth full HTTP request,
   * by arrival order.
   */
  private val fullRequests: util.Queue[FullHttpRequest] = new util.ArrayDeque[FullHttpRequest]
  private val decodedRequests: util.Queue[NamespacePipelineRequest] = new util.ArrayDeque[NamespacePipelineRequest]

  override def channelRead(ctx: ChannelHandlerContext, msg: Object): Unit = {
    msg match {
      case msg: NamespacePipelineRequest => decodedRequests.add(msg)
      case msg: FullHttpRequest => fullRequests.add(msg)
    }

    // Each read adds exactly one message, so at most one pair can become ready and a single poll
    // is enough.
    if (!decodedRequests.isEmpty && !fullRequests.isEmpty) {
      sendPair(ctx, decodedRequests.poll(), fullRequests.poll())
    }
  }

  private[this] def sendPair(ctx: ChannelHandlerContext,
                             req: NamespacePipelineRequest,
                             fullHttpRequest: FullHttpRequest): Unit =
    ctx.fireChannelRead(DecodedRequest.addFullReq(fullHttpRequest, req))
}
