/*
 * Builds an HTML reply whose script calls fileUploadComplete on the browser's top window, and sets
 * a CORS origin header from the given origin.
 */
package com.firebase.server.rest.messages

import com.firebase.server.response.messages.{ContentTypes, CustomHttpResponder}
import io.netty.handler.codec.http.{HttpHeaders, HttpResponse}

/**
  * Sends an HTML response that notifies the browser's top window that a file upload completed.
  */
case class UploadSuccessResponder(val origin: Option[String]) extends CustomHttpResponder {
  override def response: HttpResponse = {
    val resp = genStringResponse(ContentTypes.HTML,
                                 UploadSuccessResponder.RESPONSE)
    // With no origin given, the header falls back to "*", so any origin may read the reply.
    HttpHeaders.setHeader(resp,
                          "Access-Control-Allow-Origin",
                          origin.getOrElse("*"))
    resp
  }
}

object UploadSuccessResponder {
  val RESPONSE =
    """
      |<script type="text/javascript">window.top.fileUploadComplete();</script>
    """.stripMargin
}
