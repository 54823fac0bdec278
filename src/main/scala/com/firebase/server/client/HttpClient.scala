/*
 * Sends one HTTP request per connection over Netty and returns the aggregated response as a
 * future. `send` resolves the URI's host to an address, connects with backoff retries, writes the
 * request and returns the promise stored on the channel. For each new channel, `initChannel`
 * builds the pipeline: idle detection, counting, optional SSL, the HTTP codec, aggregation, and
 * finally a shared reader. The reader completes the channel's promise with the first full response
 * and then closes the channel. Because the promise lives in a channel attribute, the caller must
 * read it from the channel before writing the request.
 */
package com.firebase.server.client

import java.net.{URI, SocketAddress}

import com.firebase.core.util.QualifiedHostname
import com.firebase.server.router.{IdleStateDetectionHandler, NettyExecutionContext}
import com.firebase.util.backoffStrategy.BackoffStrategy
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.{Unpooled, ByteBuf}
import io.netty.channel._
import io.netty.channel.group.DefaultChannelGroup
import io.netty.handler.codec.http._
import io.netty.handler.ssl.SslHandshakeCompletionEvent
import io.netty.util.AttributeKey

import scala.concurrent.{Future, ExecutionContext, Promise}
import scala.util.{Failure, Success}
import com.firebase.server.stats.ChannelCounterHandler
import com.firebase.server.util.{channel, ScheduledExecutorServiceExtensions}

/**
 * Warning! Many methods on elements in this file are highly stateful.  The state includes the notion of
 * the current HTTP request in place for a channel.
 */
object HttpClient {
  /**
   * Channel attribute holding the promise for the response awaited on that channel; the reader
   * installs it when added to a pipeline and replaces it on every response.
   */
  private[client] val ResponseKey = AttributeKey.valueOf[Promise[FullHttpResponse]]("http-response")
  val MaxChunkSize = 65536
}

trait HttpClient {

  protected def sslProvider: SslProvider = SslProvider.External

  /* Allows for us to skip specifying the port when using well-known ports of the protocol */
  def hostHeaderValue(host: String, port: Int): String =
    (sslProvider.sslEnabled, port) match {
      // The port is left out when it matches the scheme's default or is -1, which is what URI
      // reports for an unset port; for example, plain HTTP to port 8080 gives "host:8080".
      case (true, QualifiedHostname.DEFAULT_SSL_PORT) => host
      case (false, QualifiedHostname.DEFAULT_HTTP_PORT) => host
      case (_, -1) => host
      case _ => s"$host:$port"
    }

  def newRequest(uri: URI): DefaultFullHttpRequest = newRequest(uri, HttpMethod.GET, Unpooled.EMPTY_BUFFER)

  def path(uri: URI): String = {
    // The raw path and query are used, so percent-encoding is kept as sent, and any fragment is
    // dropped.
    if (uri.getRawQuery == null) {
      uri.getRawPath
    } else {
      uri.getRawPath + "?" + uri.getRawQuery
    }
  }

  def newRequest(uri: URI, method: HttpMethod, payload: ByteBuf,
                 headers: Map[String, String] = Map.empty): DefaultFullHttpRequest = {

    val req: DefaultFullHttpRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, path(uri), payload)

    // Content-Length is taken from the payload's readable bytes at build time, so later changes to
    // the buffer are not reflected in it.
    HttpHeaders.setContentLength(req, payload.readableBytes)

    // This throws synchronously, even from send(uri), instead of returning a failed future.
    if (uri.getHost == null) {
      throw new UnknownHostException(uri)
    }

    HttpHeaders.setHost(req, hostHeaderValue(uri.getHost, uri.getPort))

    headers.foreach {
      case (k, v) => HttpHeaders.setHeader(req, k, v)
    }

    req
  }

  def send(uri: URI): Future[FullHttpResponse] = send(uri, newRequest(uri))

  def send(uri: URI, req: FullHttpRequest): Future[FullHttpResponse]

  def context: ExecutionContext

  class UnknownHostException(uri: URI) extends Exception(s"could not parse host from uri: $uri")

}

class NettyHttpClient(name: String, group: EventLoopGroup, resolver: Resolver,
                      retryBackoffStrategy: BackoffStrategy, ssl: SslOption,
                      maxChunkSize: Int = HttpClient.MaxChunkSize)
  extends ChannelInitializer[Channel] with HttpClient {

  private val channelGroup = new DefaultChannelGroup(name + "channels", null)
  private val channelCounter = new ChannelCounterHandler(List(channelGroup))
  override implicit val context: ExecutionContext = NettyExecutionContext.eventLoopToExecutionContext(group)
  private val reader = new HttpResponseReader
  /**
   * The client itself is the bootstrap's handler, so initChannel runs for every connection cb
   * opens.
   */
  private val cb = new Bootstrap().group(group).channel(resolver.channelClass).handler(this)

  def send(uri: URI, req: FullHttpRequest): Future[FullHttpResponse] = {
    // URI gives -1 for a missing port; filtering it out passes None so the resolver chooses the
    // port.
    val port = Option(uri.getPort).filterNot(_ < 0)
    resolver.resolve(new QualifiedHostname(uri.getHost, port)) match {
      case Success(address) =>
        for {
          // The write happens only after connecting succeeds, and a failure in either step fails
          // the returned future.
          ch <- connect(address, retryBackoffStrategy)
          resp <- send(ch, req)
        } yield resp
      case Failure(t) => Future.failed(t)
    }
  }

  private[this] def connect(address: SocketAddress, reconnectStrategy: BackoffStrategy): Future[Channel] = {
    // Retries after each delay the strategy yields; once it yields none, the last failure is returned.
    def doConnect(currentReconnectStrategy: BackoffStrategy): Future[Channel] = {
      // Example: a strategy that yields two delays and then None makes three attempts, waiting
      // between them, and returns the third failure.
      currentReconnectStrategy.nextDelay match {
        case Some((delay, nextStrategy: BackoffStrategy)) =>
          val recovery: PartialFunction[Throwable, Future[Channel]] = {
            case _: Throwable => group.delayedFuture(delay)(doConnect(nextStrategy))
          }
          channel(cb.connect(address)).recoverWith(recovery)
        case None =>
          val recovery: PartialFunction[Throwable, Future[Channel]] = {
            case t: Throwable => Future.failed(t)
          }
          channel(cb.connect(address)).recoverWith(recovery)
      }
    }

    doConnect(reconnectStrategy)
  }

  private[this] def send(channel: Channel, req: FullHttpRequest): Future[FullHttpResponse] = {
    // The promise is fetched before writing; otherwise a quick response could make the reader swap
    // in a fresh promise first, and this future would never complete.
    val promise = reader.promise(channel).get()
    channel.writeAndFlush(req)
    promise.future
  }

  protected def initChannel(ch: Channel): Unit = {
    val pipeline = ch.pipeline

    pipeline.addLast("idledetection", IdleStateDetectionHandler.create())
    pipeline.addLast("channelCounter", channelCounter)

    ssl match {
      case SslEnabled(sniHost) =>
        sslProvider.getHandler(ch.alloc(), sniHost).foreach { sslHandler =>
          pipeline.addLast("ssl", sslHandler)
        }
      case SslDisabled =>
    }

    pipeline.addLast("encoder", new HttpRequestEncoder())
    pipeline.addLast("decoder", new HttpResponseDecoder())
    pipeline.addLast("aggregator", new HttpObjectAggregator(maxChunkSize))
    // One Sharable reader serves all channels, which is why per-request state is kept in the
    // channel attribute rather than in the reader.
    pipeline.addLast("payload-decoder", reader)
  }
}

/**
 * Handles reading of payload data from an HttpResponse.  When the full payload has been received, the promise
 * for the channel is fulfilled with the completed response object.
 */
@ChannelHandler.Sharable
class HttpResponseReader extends SimpleChannelInboundHandler[FullHttpResponse] {

  import HttpClient.ResponseKey

  def promise(channel: Channel) = channel.attr(ResponseKey)

  override def handlerAdded(ctx: ChannelHandlerContext): Unit = {
    promise(ctx.channel).set(Promise())
  }

  override def channelRead0(ctx: ChannelHandlerContext, msg: FullHttpResponse): Unit = {
    // A fresh promise is swapped in and the response is retained, because
    // SimpleChannelInboundHandler releases the message after channelRead0; the receiver of the
    // future then owns that release.
    val p = promise(ctx.channel).getAndSet(Promise())
    msg.retain()
    p.success(msg)
    // Closing after the first response means each connection carries exactly one request.
    ctx.close()
  }

  override def userEventTriggered(ctx: ChannelHandlerContext, event: scala.Any): Unit = event match {
    case e: SslHandshakeCompletionEvent if !e.isSuccess =>
      val p = promise(ctx.channel()).get()
      p.failure(e.cause())
      ctx.close()
    case _ => ()
  }

  override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
    // tryFailure leaves an already completed promise untouched, for example when an error arrives
    // after the response.
    promise(ctx.channel).get().tryFailure(cause)
    ctx.close()
  }
}

trait SslOption

/**
 * The host is handed to the SSL provider as the SNI name when the pipeline is built.
 */
case class SslEnabled(host: String) extends SslOption

case object SslDisabled extends SslOption
