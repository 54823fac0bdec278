/*
 * Forwards a namespace request to another host over a new Netty client connection and streams that
 * host's response back through the original request's writer. NettyProxyConfig resolves the
 * target; if resolution fails it answers 500, otherwise it creates a ProxyHandler for the request.
 * ProxyHandler refuses a request whose Via header already names this host, and otherwise connects
 * a client channel on the writer's event loop. That channel's pipeline rewrites the outgoing
 * request and restores the caller's protocol version and Connection header on the response. The
 * same channelCounter and exceptionCleanup instances from ProxyConfig are added to every proxy
 * channel's pipeline.
 */
package com.firebase.server.rest

import java.net.SocketAddress
import java.util

import com.firebase.core.namespace.annealing.AnnealingSystem
import com.firebase.core.stats.GlobalStats
import com.firebase.core.util.{HostInfo, QualifiedHostname}
import com.firebase.server.client.{DnsResolver, Resolver, SslProvider}
import com.firebase.server.http.HttpErrorEncoder
import com.firebase.server.response.messages.CustomHeaders
import com.firebase.server.router.decoder.{DecodedRequest, NamespaceRequest}
import com.firebase.server.router.{ChannelExceptionCleanup, IdleStateDetectionHandler, NettyLogging, PipelinedChannelWriter, Timing}
import com.firebase.server.stats.ChannelCounterHandler
import com.firebase.util.logging.{Logging, OccasionalStacktraceLogger}
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.CompositeByteBuf
import io.netty.channel.group.{ChannelGroup, DefaultChannelGroup}
import io.netty.channel._
import io.netty.handler.codec.MessageToMessageEncoder
import io.netty.handler.codec.http._
import io.netty.handler.ssl.SslCompletionEvent

import scala.collection.JavaConverters._
import scala.util.{Failure, Success}
import scala.concurrent.duration._

/**
 * Tracks proxy channels in one group and logs a throttled stack trace while the group holds more
 * than the threshold.
 */
private class ProxyChannelCounterHandler(group: ChannelGroup)
	extends ChannelCounterHandler(group :: Nil) {
	private final val DELAY_BETWEEN_COMPLAINTS = 1.minute
	private final val stackTraceLogger = new OccasionalStacktraceLogger(DELAY_BETWEEN_COMPLAINTS)
	// Going over this limit is allowed; it only triggers an occasional stack trace in the log
	private final val CHANNEL_COUNT_COMPLAINT_THRESHOLD = 10000

	override def channelRegistered(ctx: ChannelHandlerContext): Unit = {
		withRenamedThread(ctx) {
			super.channelRegistered(ctx)
			// The size is read after the superclass has done its registration work.
			val count = group.size()
			if (count > CHANNEL_COUNT_COMPLAINT_THRESHOLD) {
				val msg = s"We have an unexpectedly large number of proxy groups ($count)."
				stackTraceLogger.dumpStackIfEnoughTimePassed(msg)
			}
		}
	}
}

object NettyProxyConfig {
	/**
	 * Production wiring, in which DNS resolution time is recorded in GlobalStats.
	 */
	def apply(hostInfo: HostInfo, annealingSystem: AnnealingSystem): ProxyProvider = {
		val resolver = new DnsResolver(GlobalStats.timeProxyDNSResolution)
		new NettyProxyConfig(resolver, hostInfo, annealingSystem)
	}
}

/**
 * The Resolver is a constructor parameter, so a resolver other than the DNS one built by the
 * companion can be supplied.
 */
class NettyProxyConfig(resolver: Resolver, hostInfo: HostInfo, annealingSystem: AnnealingSystem)
	extends ProxyConfig with ProxyProvider with Logging {

	private[rest] override val exceptionCleanup = new ChannelExceptionCleanup(isProxy = true)

	/**
	 * Built once per config, so every proxy channel created through this config is counted in the
	 * same group and gauge.
	 */
	private[rest] override val channelCounter = {
		val proxyChannelsGroup = new DefaultChannelGroup("proxy-netty-channels", null)
		GlobalStats.addChannelCountGauge("proxy", proxyChannelsGroup.size())
		new ProxyChannelCounterHandler(proxyChannelsGroup)
	}

	/**
	 * Resolution runs synchronously on the caller's thread, and each resolved request gets its own
	 * ProxyHandler. The info log line is limited to about once a minute, however many requests
	 * arrive.
	 */
	override def proxy(msg: NamespaceRequest, writer: PipelinedChannelWriter, target: QualifiedHostname): Unit = {
		resolver.resolve(target) match {
			case Success(address) =>
				GlobalStats.doOncePer(1.minutes, info(s"proxy ${msg.namespace} request to $target"))
				new ProxyHandler(this, msg, writer, address, resolver.channelClass, hostInfo).proxy(target)
			case Failure(t) =>
				error(s"Failed to resolve proxy host $target", t)
				writer.writeAndFinish(HttpErrorEncoder.render500())
		}
	}

	private[rest] override def clusterVersion = annealingSystem.version
}

trait ProxyProvider {

	def proxy(msg: NamespaceRequest, writer: PipelinedChannelWriter, target: QualifiedHostname): Unit

}

/**
	* The CompositeUnroller takes the channel buffer that has multiple parts and explodes them so that each 
	* part is provided to the next handler individually.
	*/
private class CompositeUnroller extends MessageToMessageEncoder[CompositeByteBuf] with Timing {

	/**
	 * MessageToMessageEncoder releases its input after encode returns. The retain keeps the
	 * components alive while they are passed on one by one.
	 */
	def encode(ctx: ChannelHandlerContext, msg: CompositeByteBuf, out: util.List[AnyRef]): Unit = {
		withTiming("CompositeUnroller.encode") {
			msg.retain().iterator().asScala.foreach(out.add(_))
		}
	}

}

private[rest] class ProxyHandler(proxyConfig: ProxyConfig,
																 msg: NamespaceRequest,
																 writer: PipelinedChannelWriter,
																 remoteAddress: SocketAddress,
																 channelClass: Class[_ <: Channel],
																 hostInfo: HostInfo)
	extends NettyLogging with Timing {

	/**
	 * Taken when the handler is built, before connecting. channelInactive subtracts it to get the
	 * full proxy latency.
	 */
	private[this] val start = System.currentTimeMillis()

	def proxy(targetHostName: QualifiedHostname): Unit = {
		// A missing Via header is treated as empty, which never matches this host.
		val via = Option(msg.request.headers().get("Via")).getOrElse("")
		// Stops proxy loops: if this host already appears in Via, the request is answered with 500
		// and echoes the Via value instead of being forwarded again.
		if (hasBeenProxiedByMe(via))
		{
			warn(s"Proxy failed, message to ${targetHostName.fqdn} with via header: $via has already been proxied by this host")
			writer.writeAndFinish(HttpErrorEncoder.render500(headers = Map("Via" -> via)))
		}
		else {
			proxyRequest(targetHostName)
		}
	}

	/**
	 * Each comma-separated entry must be a version, one space, then exactly this host's fqdn. For
	 * example, "1.1 h, HTTP/1.0 x" matches when the fqdn is "x".
	 */
	private[rest] def hasBeenProxiedByMe(viaHeader: String): Boolean = {
		viaHeader.split(", ").exists((x) => x.matches("(HTTP/)?\\d\\.\\d "+hostInfo.internalQualifiedHostname.fqdn))
	}

	/**
	 * Appends this host to any existing chain. For example, Some("1.1 a") with "HTTP/1.0" gives
	 * "1.1 a, HTTP/1.0 h", and None gives "HTTP/1.0 h".
	 */
	private[rest] def createViaHeader(viaHeader: Option[String], protocolVersion: String): String = {
		val current = if (viaHeader.isDefined) viaHeader.get + ", " else ""
		current + protocolVersion + " " + hostInfo.internalQualifiedHostname.fqdn
	}

	private[this] def proxyRequest(target: QualifiedHostname): Unit = {

		GlobalStats.logProxiedRequest()

		// Using the writer's event loop keeps the client channel and the writer on the same
		// thread.
		val cb = new Bootstrap()
		cb.group(writer.eventLoop)
		cb.channel(channelClass)
		cb.handler(new ChannelInitializer[Channel]() {
			override def initChannel(ch: Channel): Unit = {
				setNamespaceForLogging(msg.namespace, ch)
				val pipeline = ch.pipeline

				pipeline.addLast("idledetection", IdleStateDetectionHandler.createForRest())

				pipeline.addLast("channelCounter", proxyConfig.channelCounter)

				// TLS is added only for the default SSL port. If the provider returns no handler,
				// the connection stays plain.
				if (target.port == QualifiedHostname.DEFAULT_SSL_PORT) {
					SslProvider.External.getHandler(ch.alloc(), target.fqdn).foreach { sslHandler =>
						pipeline.addLast("ssl", sslHandler)
					}
				}

				// Outbound messages pass reencoder, then encoder. Inbound bytes pass decoder, then
				// proxy-pass.
				pipeline.addLast("encoder", new HttpRequestEncoder())
				pipeline.addLast("decoder", new HttpResponseDecoder())
				pipeline.addLast("reencoder", new FirebaseReencoder(proxyConfig.clusterVersion))
				// Captured here because FirebaseReencoder later strips Connection from this same
				// request object before it is sent.
				val originalConnectionHeader = Option(msg.request.headers.get("Connection"))
				pipeline.addLast("proxy-pass", new ProxyPassHandler(msg.request.getProtocolVersion,
					originalConnectionHeader))
				pipeline.addLast("catchall", proxyConfig.exceptionCleanup)
			}
		})

		val f = cb.connect(remoteAddress)
		f.addListener((future: ChannelFuture) => {
			if (future.isSuccess) {
				// Adds a reference for this write, because the outbound path releases what it
				// encodes.
				msg.request.retain()
				future.channel().writeAndFlush(msg)
			}
			else {
				GlobalStats.logProxyConnectFailure(remoteAddress)

				warn(s"Failed to connect to proxy host ${target.fqdn}", future.cause())
				// A failed connect reports 500 to the caller.
				writer.writeAndFinish(HttpErrorEncoder.render500())
			}
		})
	}

	/**
	 * Mutates the request in place rather than copying it.
	 */
	private[rest] class FirebaseReencoder(clusterVersion: Int)
		extends MessageToMessageEncoder[DecodedRequest] with Timing {

		override def encode(ctx: ChannelHandlerContext, msg: DecodedRequest, out: util.List[AnyRef]) {
			withTiming("FirebaseReencoder.encode") {
				val req = msg.request
				val headers = req.headers()
				headers.remove("Connection")
				// The version is forced first, so the Via entry built next records HTTP/1.0.
				req.setProtocolVersion(HttpVersion.HTTP_1_0)
				val viaHeader = createViaHeader(Option(headers.get("Via")), req.getProtocolVersion.toString)
				headers.set("Via", viaHeader)
				headers.set(CustomHeaders.X_FIREBASE_CLUSTER_VERSION, clusterVersion.toString)
				out.add(req)
			}
		}
	}

	private class ProxyPassHandler(originalVersion: HttpVersion, maybeOriginalConnectionHeaderValue: Option[String])
		extends ChannelInboundHandlerAdapter with NettyLogging with Timing {
		/**
		 * Stays -1 until a response head arrives; after that it counts the body bytes still
		 * expected.
		 */
		private[this] var expectedLength = -1
		private[this] var responseWasProxied = false

		override def channelRead(ctx: ChannelHandlerContext, obj: Object): Unit = {

			withTiming("ProxyPassHandler.channelRead") {
				withRenamedThread(ctx) {

					val toWrite = obj match {
						case response: HttpResponse =>
							if (response.headers().contains("Content-Length")) {
								// toInt throws on a value that is not a number.
								expectedLength = response.headers().get("Content-Length").trim().toInt
							} else {
								// With no length, the response counts as complete as soon as the
								// head is passed on.
								expectedLength = 0
								error(s"No Content-Length header on proxied outbound response. Request Namespace: ${ msg.namespace } Path: ${ msg.path }, Response Headers: ${ response.headers() } StatusCode: ${ response.getStatus() }")
							}
							response.setProtocolVersion(originalVersion)

							maybeOriginalConnectionHeaderValue match {
								case (Some(header)) => response.headers().set("Connection", header)
								case (None) => response.headers().remove("Connection")
							}

							response.headers().remove("Via")

							response
						case content: HttpContent =>
							// Example: with a Content-Length of 10, chunks of 4 and 6 bring this
							// to 6 and then 0.
							expectedLength -= content.content().readableBytes()
							content
					}
					// Recomputed on every read, so it is true only when the bytes seen exactly
					// match the declared length.
					responseWasProxied = expectedLength == 0
					writer.write(toWrite)
				}
			}
		}

		override def channelInactive(ctx: ChannelHandlerContext): Unit = {
			withRenamedThread(ctx) {

				// The writer is finished whether or not the body was complete. It is closed only
				// when it was not, so the caller never waits on a truncated response.
				writer.finish()

				val end = System.currentTimeMillis()
				val latency = end - start
				GlobalStats.trackProxyLatency(latency.toInt)

				if (!responseWasProxied) {
					writer.close()
				}
			}
		}

		override def userEventTriggered(ctx: ChannelHandlerContext, evt: Any): Unit = {

			withRenamedThread(ctx) {
				evt match {
					// SSL completion events are consumed here and not forwarded. A failed
					// handshake is counted, and closing is left to the channel.
					case e: SslCompletionEvent =>
						if (!e.isSuccess) {
							GlobalStats.logProxiedSslHandshakeFailed()
						}
					case _ => ctx.fireUserEventTriggered(evt)
				}
			}
		}
	}

}

/**
	* A trait to hold some of the Netty-specific configuration / helper classes we use in proxying the requests
	*/
trait ProxyConfig {
	/**
	 * Both handlers are single instances added to every proxy channel pipeline.
	 */
	private[rest] def exceptionCleanup: ChannelExceptionCleanup
	private[rest] def channelCounter: ProxyChannelCounterHandler

	/**
	 * Sent upstream in the cluster version header on each proxied request.
	 */
	private[rest] def clusterVersion: Int
}
