/*
 * Builds a 200 OK response for a static resource: genBasicResponse puts the given buffer in the
 * body, and headers allow only OPTIONS and GET from any origin.
 */
package com.firebase.server.staticfile.messages

import com.firebase.server.response.messages.CustomHttpResponder
import io.netty.buffer.ByteBuf
import io.netty.handler.codec.http.HttpHeaders.setHeader
import io.netty.handler.codec.http.{HttpHeaders, HttpResponse, HttpResponseStatus}

case class StaticFileResponder(content: ByteBuf,
                               resourceContentType: String) extends CustomHttpResponder {

  override def response: HttpResponse = {
    val resp = genBasicResponse(HttpResponseStatus.OK, content)
    setHeader(resp, "Allow", "OPTIONS,GET")
    setHeader(resp, "Access-Control-Allow-Methods", "OPTIONS,GET")
    setHeader(resp, "Access-Control-Allow-Origin", "*")
    // The content type is set last and is taken from the caller exactly as given.
    setHeader(resp, HttpHeaders.Names.CONTENT_TYPE, resourceContentType)
    resp
  }
}
