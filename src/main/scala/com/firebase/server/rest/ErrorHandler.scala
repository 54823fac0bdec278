/*
 * Turns decoder BadRequest messages into an error response and finishes the write on the channel.
 * The message's renderJSON flag chooses a JSON body built with the writer's allocator or an HTTP
 * error rendered from the status and message.
 */
package com.firebase.server.rest

import com.firebase.server.http.HttpErrorEncoder
import com.firebase.server.rest.messages.JsonResponder
import com.firebase.server.router.decoder.BadRequest
import com.firebase.server.router.{PipelinedChannelHandler, PipelinedChannelWriter}

class ErrorHandler extends PipelinedChannelHandler[BadRequest] {
  override val statsName = "reset"

  override def handleMessage(msg: BadRequest, writer: PipelinedChannelWriter): Unit = {
    writeResponse(writer, msg.error, msg.renderJSON)
  }

  private def writeResponse(writer: PipelinedChannelWriter, error: RestError, renderJSON: Boolean): Unit = {
    val resp = if (renderJSON) {
      JsonResponder.jsonError(error, writer.alloc)
    } else {
      HttpErrorEncoder.renderError(error.status, Some(error.message))
    }

    writer.writeAndFinish(resp)
  }
}
