package com.firebase.server.http

import com.firebase.server.router.decoder.DecodedRequest
import com.firebase.server.router.{PipelinedChannelHandler, PipelinedChannelWriter}

/**
 * A terminal PipelinedChannelHandler that simply renders a 404 NOT
 * FOUND error.
 */
class NotFoundHandler extends PipelinedChannelHandler[DecodedRequest] {

  override val statsName = "firebase_hit_404"
  
  /**
   * @see PipelinedChannelHandler#handleMessage
   */
  override def handleMessage(msg: DecodedRequest, writer: PipelinedChannelWriter) {
    // Terminal handler: the request is never inspected, and every message gets the same rendered
    // 404 as the whole response.
    writer.writeAndFinish(HttpErrorEncoder.render404())
  }
}
