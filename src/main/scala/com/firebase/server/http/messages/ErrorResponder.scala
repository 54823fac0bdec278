package com.firebase.server.http.messages

import com.firebase.server.response.messages.{ContentTypes, CustomHttpResponder}
import io.netty.handler.codec.http.{HttpHeaders, HttpResponse, HttpResponseStatus}

/**
 * Custom HttpResponder that permits setting (some) headers to be sent
 * along with a particular status code.
 * 
 * @param status The HTTP status to return
 * @param content The content of the response
 * @param origin The Access-Control-Allow-Origin header to return (defaults to "*")
 * @param headers Any other headers that should be returned (defaults to none)
 */
case class ErrorResponder(status: HttpResponseStatus, content: String, origin: Option[String] = None, headers: Map[String, String] = Map.empty) extends CustomHttpResponder {
  /**
   * @see CustomHttpResponder#response
   */
  override def response: HttpResponse = {
    val resp = genStringResponse(ContentTypes.PLAIN, content, Some(status))

    // Without an explicit origin, the error response is readable from any origin.
    HttpHeaders.setHeader(resp, "Access-Control-Allow-Origin", origin.getOrElse("*"))
    
    // Applied last, and setHeader replaces existing values, so an entry here named
    // Access-Control-Allow-Origin overrides the origin set above.
    headers.foreach({
      case (name, value) =>
        HttpHeaders.setHeader(resp, name, value)
    })

    resp
  }
}
