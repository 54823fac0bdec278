/*
 * Builds Netty HTTP responses with JSON bodies, sent either as-is, as a JSONP script or as a file
 * download, depending on request parameters. The companion turns a RestError into a responder. The
 * response method chooses the body, then sets the content type and CORS origin, and applies the
 * extra headers last.
 */
package com.firebase.server.rest.messages

import com.firebase.server.networking.constantBuffer
import com.firebase.server.response.messages.{ContentTypes, CustomHttpResponder}
import com.firebase.server.rest.RestError
import com.firebase.server.rest.RestHandler.{DOWNLOAD_PARAM, JSONP_PARAM}
import com.firebase.server.http.HttpRequestParameters

import org.apache.commons.lang.StringUtils
import io.netty.buffer.{Unpooled, ByteBuf, ByteBufAllocator}
import io.netty.handler.codec.http._
import io.netty.util.CharsetUtil._
import HttpHeaders._
import HttpResponseStatus._

object JsonResponder {

  /**
   * Has no JSONP or download entry, so error responses are neither wrapped nor sent as
   * attachments.
   */
  private[this] val emptyParams = new HttpRequestParameters()
  private[this] val INTERNAL_ERROR_BUFFER = constantBuffer("An internal error occurred")

  def jsonError(error: RestError, alloc: ByteBufAllocator, extraHeaders: Map[String, String] = Map.empty): JsonResponder = {
    val buf = error.renderPayload(alloc, true).getOrElse(INTERNAL_ERROR_BUFFER)
    // If a header name appears in both maps, extraHeaders wins because it is on the right of ++.
    JsonResponder(error.status, buf, emptyParams, error.headers ++ extraHeaders)
  }
}

case class JsonResponder(status: HttpResponseStatus,
                         content: ByteBuf,
                         params: HttpRequestParameters,
                         headers: Map[String,String] = Map.empty,
                         origin: Option[String] = None) extends CustomHttpResponder {
  override def response: HttpResponse = {
    val payload = status match {
      // HTTP allows no body on 204 and 304 responses, so the content is dropped.
      case NO_CONTENT | NOT_MODIFIED => Unpooled.EMPTY_BUFFER
      case _ => prepareContent(params, content)
    }
    val resp = genBasicResponse(status, payload)
    setContentType(params, resp)
    setHeader(resp, Names.ACCESS_CONTROL_ALLOW_ORIGIN, origin.getOrElse("*"))
    // These are applied last, so they replace any Content-Type or Access-Control-Allow-Origin set
    // above.
    headers.foreach { case (name, value) => HttpHeaders.setHeader(resp, name, value) }
    resp
  }

  private def prepareContent(params: HttpRequestParameters, content: ByteBuf): ByteBuf = {
    // The body is wrapped only if the filtered callback is non-blank: jsonp=cb<x> gives cbx(...),
    // but <> filters to empty and the raw content is returned.
    Option(params.get(JSONP_PARAM))
      .map(callbackName)
      .flatMap(jsonp => {
        if (StringUtils.isNotBlank(jsonp)) {
          val raw = content.toString(UTF_8)
          val wrapped = "/**/ " + jsonp + "(" +
            raw.replaceAllLiterally("\u2028", "\\u2028").replaceAllLiterally("\u2029", "\\u2029") +
            ");"
          Some(Unpooled.copiedBuffer(wrapped, UTF_8))
        } else {
          None
        }
    }).getOrElse(content)
  }

  private def callbackName(name: String): String =
    name.filter { c => c.isLetterOrDigit || c == '_' || c == '$' || c == '.' || c == '[' || c == ']' }

  private def setContentType(params: HttpRequestParameters, resp: HttpResponse): HttpResponse = {
    val download = Option(params.get(DOWNLOAD_PARAM))
    val jsonp = Option(params.get(JSONP_PARAM))
    // A download parameter takes precedence over JSONP when the content type is chosen.
    val contentType = (download, jsonp) match {
      case (Some(filename), _) => {
        // Keeps printable ASCII (32 to 126) except the double quote, so my"file.json becomes
        // myfile.json and cannot close the quoted value early.
        val filenameSafe = filename.filter { c => c >= 32 && c <= 126 && c != '"' }
        setHeader(resp, "Content-Disposition", "attachment; filename=\"" + filenameSafe + "\"")
        ContentTypes.OCTET_STREAM
      }
      case (None, Some(jsonp)) => ContentTypes.JAVASCRIPT
      case (None, None) => ContentTypes.JSON
    }
    setHeader(resp, Names.CONTENT_TYPE, contentType)
    resp
  }

}
