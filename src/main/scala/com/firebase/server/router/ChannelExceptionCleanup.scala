/*
 * Acts as the catch-all at the end of a channel pipeline. Each exception that reaches it is
 * matched by type, logged at trace, debug or error level, and counted in GlobalStats under a short
 * key; after that the channel is closed. Messages that reach it are logged with a stack trace and
 * released. User events are only logged. isProxy changes only the wording of log messages. Being
 * @Sharable, one instance can sit in many pipelines at once.
 */
package com.firebase.server.router

import com.firebase.core.namespace.FirebaseActorSystem
import com.firebase.core.stats.GlobalStats
import com.firebase.util.collections.ConcurrentSegmentBufferException
import io.netty.channel.ChannelHandler.Sharable
import io.netty.channel.{
ChannelHandlerContext,
ChannelInboundHandlerAdapter
}
import io.netty.handler.codec.{CorruptedFrameException, DecoderException}
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException
import io.netty.util.ReferenceCountUtil

import java.io.IOException
import java.nio.channels.ClosedChannelException
import javax.net.ssl.SSLException

/**
 * This handler catches any exceptions that percolate all the way
 * through the channel pipelines without being caught.
 */
@Sharable
class ChannelExceptionCleanup(isProxy: Boolean)
    extends ChannelInboundHandlerAdapter with NettyLogging {

  /**
   * Cases are tried in order and the first match wins, so subtypes have to stay above their
   * supertypes.
   */
  override def exceptionCaught(ctx: ChannelHandlerContext, e: Throwable): Unit = withRenamedThread(ctx) {
    e match {
      case e: ConcurrentSegmentBufferException => {
        trace(() => "Uncaught unimportant exception", e)
        GlobalStats.logException("csbe")
      }
      // ClosedChannelException is an IOException, so this case must stay above the IOException
      // case to be counted under its own key.
      case e: ClosedChannelException => {
        trace(() => "Uncaught unimportant exception", e)
        GlobalStats.logException("cce")
      }
      // CorruptedFrameException is a DecoderException in Netty, so moving this case below the
      // DecoderException one would log corrupted frames as errors counted under "unk".
      case e: CorruptedFrameException => {
        trace(() => "Uncaught unimportant exception", e)
        GlobalStats.logException("cfe")
      }
      // Decoder failures are judged by their cause. An SSLException cause is logged at debug and
      // counted as "ssl". Any other cause is an error counted as "unk".
      case e: DecoderException => e.getCause match {
        case ssl: SSLException => {
          if (isProxy) {
            debug(() => "Uncaught proxy SSLException: " + ssl.getMessage)
          } else {
            debug(() => "Uncaught SSLException: " + ssl.getMessage)
          }
          GlobalStats.logException("ssl")
        }
        case _ => {
          error(() => "Uncaught decoder exception", e)
          GlobalStats.logException("unk")
        }
      }
      case e: IOException => {
        trace(() => "Uncaught unimportant exception", e)
        GlobalStats.logException("ioe")
      }
      case e: IdleTimeoutException => {
        trace(() => "Uncaught unimportant exception", e)
        GlobalStats.logException("ite")
      }
      case e: WebSocketHandshakeException => {
        trace(() => "Uncaught unimportant exception", e)
        GlobalStats.logException("wshe")
      }
      case e: IllegalStateException => {
        debug(() => "Uncaught illegal state exception", e)
        GlobalStats.logException("ill")
      }
      // This matches one object by equality. It is neither logged nor counted, but the channel is
      // still closed below.
      case FirebaseActorSystem.NamespaceActorShutdownInProgressException => {
      }
      case _ => {
        if (isProxy) {
          error(() => "Uncaught proxy exception", e)
        } else {
          error(() => "Uncaught exception", e)
        }
        GlobalStats.logException("unk")
      }
    }
    // This runs after every case, including the silent one, so any exception that reaches this
    // handler ends the connection.
    ctx.close()
  }

  /**
   * Reaching here means no earlier handler consumed msg. The new Throwable only records where this
   * happened, and releasing msg drops its reference count so its buffer is not leaked.
   */
  override def channelRead(ctx: ChannelHandlerContext, msg: AnyRef): Unit = withRenamedThread(ctx) {
    // This means we fell off the end of the pipeline and we need to clean up
    error(() => "Got a message at the catchall. Need to clean it up: " + msg, new Throwable())
    ReferenceCountUtil.release(msg)
  }

  /**
   * Events are not forwarded and not acted on, and the channel stays open.
   */
  override def userEventTriggered(ctx: ChannelHandlerContext, evt: Any): Unit = withRenamedThread(ctx) {
    if (isProxy) {
      error(() => "Got a user event at the proxy catchall. " + evt)
    } else {
      error(() => "Got a user event at the catchall. " + evt)
    }
  }
}
