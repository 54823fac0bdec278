/*
 * Serves one in-memory resource over HTTP. The companion reads a classpath resource into a byte
 * array once, either with UTF-8 replacement processing or raw, and the handler answers each GET
 * with those bytes and the given content type. Any other method gets a 405 error response. Because
 * the handler is Sharable, one byte array is shared by every channel and request.
 */
package com.firebase.server.staticfile

import com.firebase.server.http.HttpErrorEncoder
import com.firebase.server.response.messages.CustomHttpResponder
import com.firebase.server.router.decoder.NonNamespaceRequest
import com.firebase.server.router.{PipelinedChannelHandler, PipelinedChannelWriter}
import com.firebase.server.staticfile.messages.StaticFileResponder
import com.firebase.util.logging.Logging
import com.firebase.util.misc.ResourceLoader
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandler.Sharable
import io.netty.handler.codec.http.{HttpMethod, HttpResponseStatus}

/**
 * A PipelinedStaticContentHandler serves a single resource file from memory.
 */
@Sharable
class PipelinedStaticContentHandler(private[this] val content: Array[Byte], private[this] val resourceContentType: String,
                                    override val statsName: String)
      extends PipelinedChannelHandler[NonNamespaceRequest] with Logging {

  override def handleMessage(msg: NonNamespaceRequest, writer: PipelinedChannelWriter): Unit = {
    // Only GET is served. HEAD, POST and every other method fall through to a 405 with a fixed
    // message.
    val responder = msg.request.getMethod match {
      case HttpMethod.GET => {
        staticResponse()
      }
      case _ => {
        HttpErrorEncoder.renderError(HttpResponseStatus.METHOD_NOT_ALLOWED, Some("Only GET is supported"))
      }
    }

    writer.writeAndFinish(responder)
  }

  def staticResponse(): CustomHttpResponder = {
    // wrappedBuffer puts a fresh buffer over the shared array, so each response reads the same
    // bytes without copying them.
    new StaticFileResponder(Unpooled.wrappedBuffer(content), resourceContentType)
  }

  /**
   * Delegates to handleMessage, so non-local requests get exactly the same response as local ones.
   */
  def handleNonLocalMessage(msg: NonNamespaceRequest, writer: PipelinedChannelWriter): Unit = {
    handleMessage(msg, writer)
  }
}

object PipelinedStaticContentHandler {

  def fromUtf8Resource(resourceToServe: String, resourceContentType: String, statsName: String) = {
    val stream = getClass.getResourceAsStream(resourceToServe)
    val buf = try ResourceLoader.loadAsBytesWithUTF8Replacements(stream) finally stream.close()
    new PipelinedStaticContentHandler(buf, resourceContentType, statsName)
  }

  def fromRawResource(resourceToServe: String, resourceContentType: String, statsName: String) = {
    val stream = getClass.getResourceAsStream(resourceToServe)
    val buf = try ResourceLoader.loadAsBytes(stream) finally stream.close()
    new PipelinedStaticContentHandler(buf, resourceContentType, statsName)
  }
}
