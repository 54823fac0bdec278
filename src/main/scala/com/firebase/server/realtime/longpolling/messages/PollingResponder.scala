/*
 * Builds a JavaScript-typed HTTP response from a string body, stamped with a response-number
 * header and any extra caller-supplied headers.
 */
package com.firebase.server.realtime.longpolling.messages

import com.firebase.server.response.messages.{CustomHttpResponder, ContentTypes, CustomHeaders}
import io.netty.handler.codec.http.{HttpHeaders, HttpResponse}

case class PollingResponder(content: String, responseNum: Int, headers: Map[String, String] = Map.empty) extends CustomHttpResponder {
  override def response: HttpResponse = {
    val resp = genStringResponse(ContentTypes.JAVASCRIPT, content)
    HttpHeaders.setHeader(resp, CustomHeaders.X_FIREBASE_RESPONSE, responseNum)
    // These are set after the response number, so an entry here with the same name replaces that
    // header's value, because setHeader overwrites.
    headers foreach {case (name, value) => HttpHeaders.setHeader(resp, name, value)}
    resp
  }
}
