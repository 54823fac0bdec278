/*
 * Drives the realtime protocol of the shared server from the client side. Websocket sessions go
 * through the JDK HTTP client wrapped in Ws, which queues each whole text message and each pong.
 * Long-poll sessions go through plain GETs, whose start script LongPoll reads for the session id
 * and password. A raw socket is used where the JDK client could lose a frame. Messages are JSON
 * envelopes in which "t" is "c" for control and "d" for data, with data requests numbered by "r";
 * the last tests call the message parser and the base64 codec directly.
 */
package com.firebase.server

import java.io.DataInputStream
import java.net.{Socket, URI}
import java.net.http.{HttpRequest, HttpResponse, WebSocket}
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import java.util.concurrent.{CompletableFuture, CompletionStage, LinkedBlockingQueue, TimeUnit}

import com.firebase.core.namespace.client.CommandFailure
import com.firebase.server.protocol._
import com.firebase.server.realtime.longpolling.messages.CustomBase64
import com.firebase.server.realtime.websocket.WebSocketHandler
import com.firebase.util.data
import com.firebase.util.result.{Error, Value}
import io.netty.buffer.{ByteBufUtil, Unpooled}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RealtimeProtocolTest {
  import RealtimeProtocolTest._

  private def server = TestServer.shared

  @Test def websocketSaysHelloAndRejectsWrongVersions(): Unit = {
    val ws = new Ws(server, "/.ws?ns=mydb&v=5")
    // The hello echoes the version, names the host with its port, and carries a 32-character
    // session id.
    assertTrue(ws.next().matches(s"""\\{"t":"c","d":\\{"t":"h","d":\\{"ts":\\d+,"v":"5","h":"localhost:${server.port}","s":"\\w{32}"\\}\\}\\}"""))
    for (query <- Seq("ns=mydb&v=4", "ns=mydb"))
      // With version 4 or with no version, the version error is the only frame before the server
      // ends the stream.
      assertEquals((VersionError, true), firstFrameThenEnd(server, s"/.ws?$query"))
  }

  @Test def websocketMessagesOver16KiBTravelAsCountedFrames(): Unit = {
    val ws = hello(new Ws(server, "/.ws?ns=mydb&v=5"))
    // Each é takes two bytes in UTF-8, so the text alone is 24000 bytes, more than one 16384-byte
    // frame holds.
    val text = "é" * 12000
    // The request also goes as counted frames: first the count, here 3, and then 5000-character
    // pieces that the server joins before parsing.
    val parts = s"""{"t":"d","d":{"r":1,"a":"echo","b":{"d":"$text"}}}""".grouped(5000).toList
    ws.send(parts.size.toString)
    parts.foreach(ws.send)
    // The reply also starts with its frame count, followed by that many frames.
    val frames = List.fill(ws.next().toInt)(ws.next())
    // 24043 bytes: the cut at 16384 would split an "é", so the first frame ends one byte early.
    assertEquals(Seq(16383, 7660), frames.map(_.getBytes(UTF_8).length))
    assertEquals(s"""{"t":"d","d":{"r":1,"b":{"s":"ok","d":"$text"}}}""", frames.mkString)
  }

  @Test def websocketFrameCountZeroIsAKeepaliveAndOver1024IsFatal(): Unit = {
    val ws = hello(new Ws(server, "/.ws?ns=mydb&v=5"))
    // A count of 0 announces no frames, so the ping that follows is read as a whole message and
    // still gets its pong.
    ws.send("0")
    ws.send(Ping)
    assertEquals(Pong, ws.next())
    // A count of 1025 is answered with an error control message, after which the server closes the
    // socket.
    ws.send("1025")
    assertTrue(ws.next().matches("""\{"t":"c","d":\{"t":"e","d":"ClientId\[\d+\]:ErrorId\[\d+\]: Write too large"\}\}"""))
    // closed completes on either onClose or onError; if neither comes within 10 seconds, the test
    // fails.
    ws.closed.get(10, TimeUnit.SECONDS)
  }

  @Test def pingEchoAndStatsNeedNoNamespace(): Unit = {
    val ws = hello(new Ws(server, "/.ws?ns=mydb&v=5"))
    ws.send(Ping)
    assertEquals(Pong, ws.next())
    ws.send("""{"t":"d","d":{"r":1,"a":"echo","b":{"d":"hi"}}}""")
    assertEquals("""{"t":"d","d":{"r":1,"b":{"s":"ok","d":"hi"}}}""", ws.next())
    ws.send("""{"t":"d","d":{"r":2,"a":"s","b":{"c":{"sdk.js.9-0-0":1}}}}""")
    // The stats request is acknowledged with an empty string as its data.
    assertEquals("""{"t":"d","d":{"r":2,"b":{"s":"ok","d":""}}}""", ws.next())
    // This is a websocket-level ping, not a protocol message. Its pong carries the same payload,
    // which Ws queues as "pong:<data>".
    ws.socket.sendPing(ByteBuffer.wrap("beat".getBytes(UTF_8)))
    assertEquals("pong:beat", ws.next())
    ws.send("""{"t":"d","d":{"r":3,"a":"nope","b":{}}}""")
    // An unknown action gets an error control message instead of a data reply.
    assertTrue(ws.next().matches("""\{"t":"c","d":\{"t":"e","d":"ClientId\[\d+\]:ErrorId\[\d+\]: Error on incoming message"\}\}"""))
  }

  @Test def longPollStartsThenCarriesSegmentedMessagesOnPolls(): Unit = {
    // cb=3 selects the callback name pRTLPCB3 in the script. This start uses serial 1, and the
    // later polls use 2 and 3.
    val start = server.send("GET", "/.lp?start=t&ser=1&cb=3&v=5&ns=mydb")
    assertEquals("application/javascript; charset=utf-8", start.headers.firstValue("Content-Type").get)
    assertTrue(start.body.contains("""parent.window["pRTLPCB3"] && parent.window["pRTLPCB3"](pN, data);"""))
    val lp = LongPoll(start.body)
    assertTrue(start.body.contains(s"""pLPCommand('start','${lp.id}','${lp.pw}');\npRTLPCB(0,[{"t":"c","d":{"t":"h","d":{"ts":"""))
    // The echo is cut in two segments sent out of order; the poll is held until the reply is there.
    val (first, second) = encode("""{"t":"d","d":{"r":1,"a":"echo","b":{"d":"lp"}}}""").splitAt(10)
    val sending = lp.pollAsync(2, s"&seg0=1&ts0=2&d0=$second&seg1=0&ts1=2&d1=$first")
    assertEquals("""pRTLPCB(1,[{"t":"d","d":{"r":1,"b":{"s":"ok","d":"lp"}}}]);""" + "\n", sending.get(10, TimeUnit.SECONDS).body)
  }

  @Test def longPollDisconnectFrameDisconnectAndUnknownCredentials(): Unit = {
    val lp = LongPoll(server.send("GET", "/.lp?start=t&ser=1&v=5&ns=mydb").body)
    // The disconnect frame holds a script that pings the disconn URL for this session; with an
    // unknown id the same request gets 400.
    val frame = server.send("GET", s"/.lp?dframe=t&id=${lp.id}&pw=${lp.pw}&ns=mydb")
    assertTrue(frame.body.contains(s"""EnvSendPing("/.lp?disconn=t&id=${lp.id}&pw=${lp.pw}");"""), frame.body)
    assertEquals(400, server.send("GET", s"/.lp?dframe=t&id=x&pw=${lp.pw}&ns=mydb").statusCode)
    assertEquals("<!-- -->", server.send("GET", s"/.lp?disconn=t&id=${lp.id}&pw=${lp.pw}&ns=mydb").body)
    val reset = s"""pRTLPCB(0,[{"t":"c","d":{"t":"r","d":"localhost:${server.port}"}}]);\npLPCommand('close');\n"""
    // After disconn, a poll on the session gets a reset to this host followed by a close.
    assertEquals(reset, lp.pollAsync(2).get(10, TimeUnit.SECONDS).body)
    // A wrong password gets the same reset as a closed session.
    assertEquals(reset, server.send("GET", s"/.lp?id=${lp.id}&pw=wrongpass&ser=3&ns=mydb").body)
  }

  @Test def longPollSessionSwitchesToWebsocket(): Unit = {
    val start = server.send("GET", "/.lp?start=t&ser=1&v=5&ns=mydb").body
    val lp = LongPoll(start)
    val held = lp.pollAsync(2)
    // Reuses the session id from the long-poll hello as s=. The server answers with an "a" control
    // message carrying null, and the client acknowledges with its own "a".
    val ws = new Ws(server, "/.ws?ns=mydb&v=5&s=" + """"s":"(\w+)"""".r.findFirstMatchIn(start).get.group(1))
    assertEquals("""{"t":"c","d":{"t":"a","d":null}}""", ws.next())
    ws.send("""{"t":"c","d":{"t":"a","d":{}}}""")
    // The held poll is then released with an "n" control message.
    assertEquals("""pRTLPCB(1,[{"t":"c","d":{"t":"n","d":null}}]);""" + "\n", held.get(10, TimeUnit.SECONDS).body)
    val end = lp.pollAsync(3, "&seg0=0&ts0=1&d0=" + encode("""{"t":"c","d":{"t":"n","d":{}}}"""))
    // Once the client's "n" arrives over long poll, that poll ends with an empty batch and a close
    // at serial 2.
    assertEquals("pRTLPCB(2,[]);\npLPCommand('close',2);\n", end.get(10, TimeUnit.SECONDS).body)
    ws.send("""{"t":"d","d":{"r":1,"a":"echo","b":{"d":"moved"}}}""")
    assertEquals("""{"t":"d","d":{"r":1,"b":{"s":"ok","d":"moved"}}}""", ws.next())
    val reset = s"""{"t":"c","d":{"t":"r","d":"localhost:${server.port}"}}"""
    // An unknown session id gets a reset to this host and then the end of the stream.
    assertEquals((reset, true), firstFrameThenEnd(server, "/.ws?ns=mydb&v=5&s=nosuchsession"))
  }

  @Test def setIsAnsweredOkAndPushedToAListenerOnAnotherConnection(): Unit = {
    val writer = hello(new Ws(server, "/.ws?ns=rtpush&v=5"))
    val listener = hello(new Ws(server, "/.ws?ns=rtpush&v=5"))
    // Listens on /x with tag "t" 7. The push below carries the same tag, and its path has no
    // leading slash.
    listener.send("""{"t":"d","d":{"r":1,"a":"q","b":{"p":"/x","q":{"i":".key","l":5,"vf":"l"},"t":7,"h":""}}}""")
    assertEquals("""{"t":"d","d":{"r":1,"b":{"s":"ok","d":{}}}}""", listener.next())
    writer.send("""{"t":"d","d":{"r":1,"a":"p","b":{"p":"/x/y","d":{"z":1}}}}""")
    assertEquals("""{"t":"d","d":{"r":1,"b":{"s":"ok","d":""}}}""", writer.next())
    assertEquals("""{"t":"d","d":{"b":{"p":"x/y","d":{"z":1},"t":7},"a":"d"}}""", listener.next())
  }

  @Test def limitedListenTakesTheNextChildWhenOneInItsWindowIsDeleted(): Unit = {
    val writer = hello(new Ws(server, "/.ws?ns=rtlimit&v=5"))
    val listener = hello(new Ws(server, "/.ws?ns=rtlimit&v=5"))
    // request skips any pushes that come before the numbered reply. The value has a priority and
    // three children.
    writer.request(1, "p", """{"p":"/x","d":{".priority":1,"1":"a","2":"b","3":"c"}}""")
    // A limit of 2 with no other query field keeps the last two children, 2 and 3, which arrive as
    // an "m" merge before the ok.
    listener.send("""{"t":"d","d":{"r":1,"a":"l","b":{"p":"/x","q":[{"l":2}],"h":""}}}""")
    assertEquals("""{"t":"d","d":{"b":{"p":"x","d":{"2":"b","3":"c"}},"a":"m"}}""", listener.next())
    assertEquals("""{"t":"d","d":{"r":1,"b":{"s":"ok","d":{}}}}""", listener.next())
    writer.request(2, "p", """{"p":"/x/3","d":null}""")
    // Deleting 3 pulls 1 into the window: the merge adds 1 and sets 3 to null.
    assertEquals("""{"t":"d","d":{"b":{"p":"x","d":{"1":"a","3":null}},"a":"m"}}""", listener.next())
  }

  @Test def listenDeniedByRulesGivesPermissionDenied(): Unit = {
    // Only /open has a read rule, so a listen on /closed is denied.
    val rules = """{"rules":{"open":{".read":true}}}"""
    // Here the owner token goes in a Bearer header rather than as access_token.
    assertEquals(200, server.send("PUT", "/.settings/rules.json?ns=rtdeny", rules, Seq("Authorization" -> "Bearer owner")).statusCode)
    val ws = hello(new Ws(server, "/.ws?ns=rtdeny&v=5"))
    ws.send("""{"t":"d","d":{"r":1,"a":"q","b":{"p":"/closed","h":""}}}""")
    assertEquals("""{"t":"d","d":{"r":1,"b":{"s":"permission_denied","d":"Permission denied"}}}""", ws.next())
  }

  @Test def customBase64IsUrlSafeWithDotPadding(): Unit = {
    def decode(s: String) = ByteBufUtil.getBytes(CustomBase64.decode(Unpooled.copiedBuffer(s, UTF_8)))
    val bytes = Array(0xfb, 0xff, 0xbf, 0xff).map(_.toByte)
    // The encoding uses '-' and '_' for the 62nd and 63rd characters and '.' for padding.
    assertEquals("-_-__w..", CustomBase64.encode(Unpooled.wrappedBuffer(bytes)).toString(UTF_8))
    assertArrayEquals(bytes, decode("-_-__w.."))
    assertArrayEquals(bytes, decode("-_-__w"), "missing padding counts as padding")
    // '+' and '/' are outside this alphabet, and decoding them throws.
    assertThrows(classOf[IllegalArgumentException], () => decode("+/+/"))
  }

  @Test def queryObjectsAreValidatedBeforeReachingTheNamespace(): Unit = {
    // Parses a whole incoming message and returns the failure reason that asMessage gives, or None
    // when the query is accepted.
    def rejection(action: String, query: String): Option[String] =
      WebSocketHandler.ENCODER.parse[IncomingMessage](s"""{"t":"d","d":{"r":1,"a":"$action","b":{"p":"/a","q":$query}}}""").get
        .d.asInstanceOf[IncomingDataMessage].incomingBody.asInstanceOf[NamespaceCommand].asMessage match {
        case Error(CommandFailure(failure)) => Some(failure.reason)
        case _ => None
      }
    assertEquals(None, rejection("q", """{"i":".value","sp":3,"sn":"k","sin":false,"l":2,"vf":"r"}"""))
    assertEquals(Some("Invalid query limit"), rejection("q", """{"l":0}"""))
    assertEquals(Some("Provided key index type is invalid, must be string"), rejection("q", """{"i":".key","sp":1}"""))
    assertEquals(Some("Compound queries may not specify an index"), rejection("l", """[{"i":".key"}]"""))
    // An unknown query field makes the parse itself fail.
    assertTrue(WebSocketHandler.ENCODER.parse[IncomingMessage]("""{"t":"d","d":{"r":1,"a":"q","b":{"p":"/a","q":{"x":1}}}}""").isFailure)
    assertEquals(Value(Set(data.Query.DEFAULT)), QueryHelper.querySetFromWireProtocol(None))
    // Two equal queries collapse into one, because the result is a set.
    assertEquals(1, QueryHelper.querySetFromWireProtocol(Some(List(Query(limit = Some(2)), Query(limit = Some(2))))).get.size)
  }
}

object RealtimeProtocolTest {
  val Ping = """{"t":"c","d":{"t":"p","d":{}}}"""
  val Pong = """{"t":"c","d":{"t":"o","d":null}}"""
  val VersionError = """{"t":"c","d":{"t":"s","d":"Version error. Please make sure you are using the latest Firebase library"}}"""

  /**
   * Asserts that the first message is the handshake and returns the same Ws, so calls can be
   * chained.
   */
  def hello(ws: Ws): Ws = { assertTrue(ws.next().contains(""""t":"h""""), "hello"); ws }

  /** The long-poll data encoding: URL-safe base64 with '.' padding. */
  def encode(message: String): String = Base64.getUrlEncoder.encodeToString(message.getBytes(UTF_8)).replace('=', '.')

  /**
   * Opens a websocket on a plain socket and returns the first text frame and whether the server then ends the
   * stream. (The JDK client can lose a frame that arrives together with the end of the stream.)
   */
  def firstFrameThenEnd(server: TestServer, pathAndQuery: String): (String, Boolean) = {
    val socket = new Socket("localhost", server.port)
    try {
      socket.setSoTimeout(10000)
      // A minimal upgrade request written by hand with a fixed key, since the handshake answer is
      // not checked.
      socket.getOutputStream.write((s"GET $pathAndQuery HTTP/1.1\r\nHost: localhost:${server.port}\r\nUpgrade: websocket\r\n" +
        "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(UTF_8))
      val in = new DataInputStream(socket.getInputStream)
      var last4 = 0
      // Shifts each byte into a 32-bit window until it reads CR LF CR LF, the end of the response
      // headers.
      while (last4 != 0x0d0a0d0a) last4 = (last4 << 8) | in.readUnsignedByte()
      // 0x81 sets the FIN bit with the text opcode, so the message fits in one frame.
      assertEquals(0x81, in.readUnsignedByte(), "a final text frame")
      // Server frames are not masked, so this byte is the length itself. The value 126 means the
      // next two bytes hold the length.
      val length = in.readUnsignedByte() match { case 126 => in.readUnsignedShort() case n => n }
      (new String(in.readNBytes(length), UTF_8), in.read() == -1)
    } finally socket.close()
  }

  /** A websocket client that queues each whole text message (and pongs as "pong:<data>") it receives. */
  class Ws(server: TestServer, pathAndQuery: String) {
    private val received = new LinkedBlockingQueue[String]()
    /** The messages next() has taken. */
    val seen = new java.util.concurrent.ConcurrentLinkedQueue[String]()
    val closed = new CompletableFuture[Unit]()
    val socket: WebSocket = TestServer.client.newWebSocketBuilder()
      .buildAsync(URI.create(s"ws://localhost:${server.port}$pathAndQuery"), new WebSocket.Listener {
        // Collects the fragments of one message until the one marked last.
        private val partial = new StringBuilder
        override def onText(ws: WebSocket, text: CharSequence, last: Boolean): CompletionStage[_] = {
          partial.append(text)
          if (last) { received.add(partial.toString); partial.clear() }
          // The JDK client delivers one more event per request(1), so without it no further
          // message would arrive.
          ws.request(1)
          null
        }
        override def onPong(ws: WebSocket, message: ByteBuffer): CompletionStage[_] = {
          received.add("pong:" + UTF_8.decode(message))
          ws.request(1)
          null
        }
        // Both a close and an error complete closed, so a wait on it ends either way.
        override def onClose(ws: WebSocket, code: Int, reason: String): CompletionStage[_] = { closed.complete(()); null }
        override def onError(ws: WebSocket, error: Throwable): Unit = closed.complete(())
      }).get(10, TimeUnit.SECONDS)

    def send(text: String): Unit = socket.sendText(text, true).get(10, TimeUnit.SECONDS)

    def next(): String = {
      // Waits up to 10 seconds and fails with the messages seen so far.
      val m = Option(received.poll(10, TimeUnit.SECONDS)).getOrElse(throw new AssertionError(s"no message; seen $seen"))
      seen.add(m)
      m
    }

    /** Sends request r and returns its reply, skipping the pushes that come before it. */
    def request(r: Int, action: String, body: String): String = {
      send(s"""{"t":"d","d":{"r":$r,"a":"$action","b":$body}}""")
      // Skips pushes until the reply with this r arrives; next's timeout ends the search if none
      // comes.
      Iterator.continually(next()).find(_.startsWith(s"""{"t":"d","d":{"r":$r,""")).get
    }
  }

  /** A long-poll session, read from the start script. */
  case class LongPoll(id: String, pw: String) {
    /**
     * Sent asynchronously so the poll can be held while the test acts elsewhere. Its 20-second
     * timeout outlasts the 10-second waits, and the namespace is always mydb.
     */
    def pollAsync(ser: Int, segments: String = ""): CompletableFuture[HttpResponse[String]] = {
      val uri = URI.create(TestServer.shared.url(s"/.lp?id=$id&pw=$pw&ser=$ser&ns=mydb$segments"))
      TestServer.client.sendAsync(HttpRequest.newBuilder(uri).timeout(java.time.Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString())
    }
  }

  object LongPoll {
    def apply(startScript: String): LongPoll = {
      // Takes the numeric session id and the word-character password from the start command,
      // failing with the whole script when they are absent.
      val m = """pLPCommand\('start','(\d+)','(\w+)'\)""".r.findFirstMatchIn(startScript).getOrElse(throw new AssertionError(startScript))
      LongPoll(m.group(1), m.group(2))
    }
  }
}
