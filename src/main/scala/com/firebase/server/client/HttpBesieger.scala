package com.firebase.server.client

import com.firebase.core.util.QualifiedHostname
import com.firebase.server.router.IdleStateDetectionHandler
import com.firebase.util.backoffStrategy.BackoffStrategy
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.channel._
import io.netty.channel.pool.ChannelPoolHandler
import io.netty.handler.codec.http._
import io.netty.handler.ssl.SslHandshakeCompletionEvent
import io.netty.util.ReferenceCountUtil
import io.netty.util.concurrent.{Future => NettyFuture}

import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}

/**
 * An HTTP client bound to a single host. Requests name only a path; the client supplies the host.
 */
trait HttpBesieger {

  def host: QualifiedHostname

  def newRequest(path: String, method: HttpMethod, payload: ByteBuf,
                 headers: Map[String, String] = Map.empty): DefaultFullHttpRequest

  /**
   * Takes ownership of the request. The caller owns the response and must release it.
   */
  def send(request: FullHttpRequest): Future[FullHttpResponse]

}

/**
 * Keeps up to maxConcurrentRequests pooled connections to the host, each carrying one request at a
 * time (maxPipeline must be 1). Connects are retried with retryBackoffStrategy; a connection with no
 * traffic for idleTimeout is closed, failing any request still waiting on it.
 */
class NettyHttpBesieger(val host: QualifiedHostname,
                        group: EventLoopGroup,
                        resolver: Resolver,
                        retryBackoffStrategy: BackoffStrategy,
                        maxConcurrentRequests: Int = 64,
                        sslEnabled: Boolean,
                        maxPipeline: Int = 1,
                        idleTimeout: Duration = 1.minute) extends HttpBesieger {

  import HttpClient.ResponseKey

  require(maxPipeline == 1, "requests are not pipelined: one request per connection at a time")

  private val sslProvider: SslProvider = if (sslEnabled) SslProvider.External else NullSslProvider

  /* The port is left out of the Host header when it is the scheme's default */
  private val hostHeader = host.maybePort match {
    case Some(port) if port != sslProvider.defaultPort => s"${host.fqdn}:$port"
    case _ => host.fqdn
  }

  private val responseHandler = new ResponseHandler

  private val pool = new SingleHostChannelPool(
    new Bootstrap().group(group).channel(resolver.channelClass),
    new ChannelPoolHandler {
      override def channelReleased(ch: Channel): Unit = ()

      override def channelAcquired(ch: Channel): Unit = ()

      override def channelCreated(ch: Channel): Unit = {
        val pipeline = ch.pipeline()
        pipeline.addLast("idledetection", IdleStateDetectionHandler.create(idleTimeout))
        sslProvider.getHandler(ch.alloc(), host.fqdn).foreach(pipeline.addLast("ssl", _))
        pipeline.addLast("codec", new HttpClientCodec())
        pipeline.addLast("aggregator", new HttpObjectAggregator(HttpClient.MaxChunkSize))
        pipeline.addLast("response", responseHandler)
      }
    },
    retryBackoffStrategy,
    resolver,
    host,
    maxConcurrentRequests)

  override def newRequest(path: String, method: HttpMethod, payload: ByteBuf,
                          headers: Map[String, String]): DefaultFullHttpRequest = {
    val req = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, path, payload)
    HttpHeaders.setContentLength(req, payload.readableBytes)
    HttpHeaders.setHost(req, hostHeader)
    headers.foreach {
      case (k, v) => HttpHeaders.setHeader(req, k, v)
    }
    req
  }

  override def send(request: FullHttpRequest): Future[FullHttpResponse] = {
    val p = Promise[FullHttpResponse]()
    pool.acquire().addListener { acquired: NettyFuture[Channel] =>
      if (acquired.isSuccess) {
        val ch = acquired.getNow
        // The promise also marks the channel as lent out: whoever takes it back releases the channel.
        ch.attr(ResponseKey).set(p)
        ch.writeAndFlush(request).addListener { written: ChannelFuture =>
          if (!written.isSuccess) {
            ch.close()
            responseHandler.fail(ch, written.cause())
          }
        }
      } else {
        ReferenceCountUtil.release(request)
        p.failure(acquired.cause())
      }
    }
    p.future
  }

  /**
   * Completes the request waiting on a channel and hands the channel back to the pool.
   */
  @ChannelHandler.Sharable
  private class ResponseHandler extends SimpleChannelInboundHandler[FullHttpResponse] {

    def fail(ch: Channel, cause: Throwable): Unit =
      Option(ch.attr(ResponseKey).getAndSet(null)).foreach { p =>
        pool.release(ch)
        p.tryFailure(cause)
      }

    override def channelRead0(ctx: ChannelHandlerContext, msg: FullHttpResponse): Unit =
      Option(ctx.channel.attr(ResponseKey).getAndSet(null)).foreach { p =>
        // A connection the server will not keep is closed, so the pool drops it on release.
        if (!HttpHeaders.isKeepAlive(msg)) ctx.close()
        pool.release(ctx.channel)
        // SimpleChannelInboundHandler releases msg after this returns; the caller now owns it.
        p.success(msg.retain())
      }

    override def channelInactive(ctx: ChannelHandlerContext): Unit = {
      fail(ctx.channel, ChannelClosedException)
      ctx.fireChannelInactive()
    }

    override def userEventTriggered(ctx: ChannelHandlerContext, event: Any): Unit = event match {
      case e: SslHandshakeCompletionEvent if !e.isSuccess =>
        ctx.close()
        fail(ctx.channel, e.cause())
      case _ => ctx.fireUserEventTriggered(event)
    }

    // Idle timeouts arrive here as an IdleTimeoutException from the idle detection handler.
    override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
      ctx.close()
      fail(ctx.channel, cause)
    }
  }

}
