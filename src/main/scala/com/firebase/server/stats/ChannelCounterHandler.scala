/*
 * Adds each newly registered channel to every given group, then removes itself from that pipeline
 * so it runs once per channel; @Sharable lets one instance serve all pipelines.
 */
package com.firebase.server.stats

import com.firebase.server.router.NettyLogging
import io.netty.channel.ChannelHandler.Sharable
import io.netty.channel.group.ChannelGroup
import io.netty.channel.{ChannelHandlerContext, ChannelInboundHandlerAdapter}

@Sharable
class ChannelCounterHandler(groups: List[ChannelGroup]) extends ChannelInboundHandlerAdapter with NettyLogging {

  override def channelRegistered(ctx: ChannelHandlerContext) = {
    withRenamedThread(ctx) {
      groups.foreach(_.add(ctx.channel()))
      debug("Added to channel group")
      ctx.pipeline().remove(this)
      super.channelRegistered(ctx)
    }
  }
}
