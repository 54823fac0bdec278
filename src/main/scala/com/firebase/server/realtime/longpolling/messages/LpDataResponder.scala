/*
 * Builds a long-poll JavaScript response: the optional prefix, then a call to the data callback
 * with the response number and the packets as an array, then the optional postfix. response sizes
 * one buffer, writes the text pieces and copies each packet in list order, then passes it to
 * genByteBufResponse.
 */
package com.firebase.server.realtime.longpolling.messages

import com.firebase.server.realtime.longpolling.LongPollConnectionManager._
import com.firebase.server.response.messages.{CustomHttpResponder, ContentTypes}
import com.firebase.util.logging.Logging

import io.netty.handler.codec.http.HttpResponse
import io.netty.buffer.{Unpooled, ByteBuf}
import io.netty.buffer.ByteBufUtil

case class LpDataResponder(respNum: Int, data: List[ByteBuf], prefix: String = "", postfix: String = "") extends CustomHttpResponder with Logging {
  override def response: HttpResponse = {
    val numPackets = data.length
    val responseNumString = Integer.toString(respNum)

    val dataLen = if (data.nonEmpty) {
      data.map(buf => buf.readableBytes()).sum
    } else {
      0
    }

    // Initial capacity is the callback name plus "(" (1), the number, ",[" (2), the payload, one
    // comma per gap and "]);\n" (4). For example, respNum 7 with packets of 3 and 5 bytes adds
    // 1+1+2+8+1+4 to the name length.
    val packetLen: Int = prefix.length +
      Constants.LONGPOLL_DATA_CB_NAME.length + 1 +
      responseNumString.length + 2 + dataLen + (numPackets - 1) + 4 + postfix.length

    val responseBuf = Unpooled.buffer(packetLen)

    ByteBufUtil.writeUtf8(responseBuf, prefix)
    ByteBufUtil.writeUtf8(responseBuf, Constants.LONGPOLL_DATA_CB_NAME)
    ByteBufUtil.writeUtf8(responseBuf, "(")
    ByteBufUtil.writeUtf8(responseBuf, responseNumString)
    ByteBufUtil.writeUtf8(responseBuf, ",[")

    // The flag puts commas only between packets, never before the first.
    var first = true
    data.foreach(buf => {
      if (first) {
        first = false
      } else {
        ByteBufUtil.writeUtf8(responseBuf, ",")
      }
      // Copying moves each source buffer's reader index, so this call consumes the packets'
      // readable bytes.
      responseBuf.writeBytes(buf)
    })

    ByteBufUtil.writeUtf8(responseBuf, "]);\n")
    ByteBufUtil.writeUtf8(responseBuf, postfix)

    genByteBufResponse(ContentTypes.JAVASCRIPT, responseBuf)
  }
}
