/*
 * Answers OPTIONS preflight requests with an empty 200 response that lists the same methods in
 * both Allow and Access-Control-Allow-Methods.
 */
package com.firebase.server.rest.messages

import com.firebase.server.response.messages.CustomHttpResponder
import io.netty.buffer.Unpooled
import io.netty.handler.codec.http.{HttpHeaders, HttpResponse, HttpResponseStatus}

case class OptionsResponder(origin: Option[String], requestHeaders: Option[String]) extends CustomHttpResponder {
  override def response: HttpResponse = {
    val resp = genBasicResponse(HttpResponseStatus.OK, Unpooled.EMPTY_BUFFER)
    HttpHeaders.setHeader(resp, HttpHeaders.Names.ALLOW, "OPTIONS,GET,POST,PUT,DELETE,PATCH")
    HttpHeaders.setHeader(resp, HttpHeaders.Names.ACCESS_CONTROL_ALLOW_METHODS, "OPTIONS,GET,POST,PUT,DELETE,PATCH")
    // Echoes the headers the client asked to use, and omits this header when none were requested;
    // the origin falls back to the wildcard.
    requestHeaders.foreach(HttpHeaders.setHeader(resp, HttpHeaders.Names.ACCESS_CONTROL_ALLOW_HEADERS, _))
    HttpHeaders.setHeader(resp, HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, origin.getOrElse("*"))
    resp
  }
}
