package com.firebase.server.router

import io.netty.buffer.ByteBufAllocator
import io.netty.channel.{Channel, ChannelHandlerContext, EventLoopGroup}

/**
  * Abstraction around a Netty channel to be used with HTTP pipelining-aware code.
  */
trait PipelinedChannelWriter extends EventLooped {
  def eventLoop: EventLoopGroup

  /**
    * Write an object down the channel, to the next handler.
    */
  def write(msg: AnyRef): Unit

  /**
    * Upgrade the channel to a different protocol.
    * @param f Function that performs the upgrade
    */
  def upgrade(f: ChannelHandlerContext => Unit): Unit
  
  /**
    * Write an object down the channel to the next handler, and return the
    * channel to a state so that another HTTP request can be processed on it.
    */
  def writeAndFinish(msg: AnyRef): Unit

  /**
    * Finish an HTTP request without writing any more data down the channel. This
    * will return the channel to a state where it is ready to respond to another
    * HTTP request.
    */
  def finish(): Unit

  /**
   * In RequestQueueWriter this closes the whole channel, not only the current request.
   */
  def close(): Unit

  def alloc: ByteBufAllocator

  /**
   * Writes made straight to this channel skip the pipelined response ordering.
   */
  def channel(): Channel
}
