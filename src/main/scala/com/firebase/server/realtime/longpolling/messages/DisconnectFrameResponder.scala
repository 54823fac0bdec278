/*
 * Renders a long-poll disconnect frame: an HTML page whose script, when the page unloads, sends a
 * synchronous GET to the long-poll path with the disconnect flag, id and password. This tells the
 * server that the poll session is closing.
 */
package com.firebase.server.realtime.longpolling.messages

import com.firebase.server.response.messages.{ContentTypes, CustomHttpResponder}
import com.firebase.util.logging.Logging
import io.netty.handler.codec.http.HttpResponse
import com.firebase.server.realtime.longpolling.LongPollConnectionManager.Constants._

case class DisconnectFrameResponder(id: Long, pw: String) extends CustomHttpResponder with Logging {
  override def response: HttpResponse = {
    val text =
      // Errors from the request are swallowed, and the script tries both addEventListener and the
      // older attachEvent to hook the unload.
      s"""<html><body><script>
         |function EnvSendPing(destURL) {
         |try{
         |var xhr=new XMLHttpRequest();
         |xhr.open("GET", destURL, false);
         |xhr.send(null);
         |} catch (e) { }
         |}
         |function EnvDisconnect() {
         |EnvSendPing("/.lp?${DISCONN_PARAM}=t&${LONGPOLL_ID_PARAM}=$id&pw=$pw");
         |}
         |if(window.addEventListener)
         |window.addEventListener('unload',EnvDisconnect,false);
         |else if(window.attachEvent)
         |window.attachEvent('onunload',EnvDisconnect);
         |</script></body></html>""".stripMargin

    genStringResponse(ContentTypes.HTML, text)
  }
}
