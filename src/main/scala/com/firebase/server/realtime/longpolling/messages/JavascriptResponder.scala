/*
 * Wraps a prebuilt JavaScript string in an HTTP response by passing it, the JavaScript content
 * type and the optional status to genStringResponse.
 */
package com.firebase.server.realtime.longpolling.messages

import com.firebase.server.response.messages.{ContentTypes, CustomHttpResponder}
import com.firebase.util.logging.Logging

import io.netty.handler.codec.http.{HttpResponseStatus, HttpResponse}

case class JavascriptResponder(str: String, status: Option[HttpResponseStatus] = None) extends CustomHttpResponder with Logging {
  override def response: HttpResponse = genStringResponse(ContentTypes.JAVASCRIPT, str, status)
}
