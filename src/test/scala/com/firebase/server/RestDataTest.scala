/*
 * Exercises the REST data endpoints of the shared server over plain HTTP, with each test writing
 * under its own ns query value (r1 to r7). The private helpers fix the HTTP method and forward
 * header pairs to TestServer.send. Tests compare exact bodies, so the key order and spacing in the
 * expected JSON strings are part of what is checked.
 */
package com.firebase.server

import java.io.{BufferedReader, InputStreamReader}
import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RestDataTest {
  /**
   * A def rather than a val, so every call goes through the lazy TestServer.shared; whichever test
   * runs first launches the server.
   */
  private def server = TestServer.shared
  private def get(path: String, headers: (String, String)*) = server.send("GET", path, headers = headers)
  private def put(path: String, body: String, headers: (String, String)*) = server.send("PUT", path, body, headers)
  /**
   * Turns the Optional into a nullable String, so a missing header gives null for assertNotNull to
   * catch.
   */
  private def header(r: HttpResponse[String], name: String) = r.headers.firstValue(name).orElse(null)

  @Test def readWithOutputOptions(): Unit = {
    // The .value/.priority pair reads back as the bare value 1, with keys sorted so n comes before
    // name; format=export keeps the priority, printed as 2.0.
    assertEquals(200, put("/users/ada.json?ns=r1", """{"name":"Ada","n":{".value":1,".priority":2}}""").statusCode)
    assertEquals("""{"n":1,"name":"Ada"}""", get("/users/ada.json?ns=r1").body)
    assertEquals("null", get("/nothing.json?ns=r1").body)
    assertEquals("{\n  \"n\" : 1,\n  \"name\" : \"Ada\"\n}\n", get("/users/ada.json?ns=r1&print=pretty").body)
    // print=silent answers 204 with no body.
    assertEquals(204, get("/users/ada.json?ns=r1&print=silent").statusCode)
    assertEquals("""{"n":{".value":1,".priority":2.0},"name":"Ada"}""", get("/users/ada.json?ns=r1&format=export").body)
    assertEquals(400, get("/users/ada.json?ns=r1&format=strict").statusCode)
    val jsonp = get("/users/ada/name.json?ns=r1&callback=fn")
    assertEquals("/**/ fn(\"Ada\");", jsonp.body.trim)
    assertTrue(header(jsonp, "Content-Type").startsWith("application/javascript"))
    assertTrue(header(get("/users.json?ns=r1&download=u.json"), "Content-Disposition").startsWith("attachment"))
  }

  @Test def queriesFilterOrderedChildren(): Unit = {
    // The owner token sets rules that index height, so the ordered queries below are allowed.
    put("/.settings/rules.json?ns=r2&access_token=owner", """{"rules":{".read":true,".write":true,"dinos":{".indexOn":["height"]}}}""")
    put("/dinos.json?ns=r2", """{"a":{"height":4},"b":{"height":1},"c":{"height":3},"d":{"height":7}}""")
    // orderBy takes JSON, hence the %22 quotes. Sorted by height the children are b(1), c(3),
    // a(4), d(7); startAt=3 leaves c, a, d, and limitToFirst=2 keeps c and a, which come back in
    // key order.
    assertEquals("""{"a":{"height":4},"c":{"height":3}}""", get("/dinos.json?ns=r2&orderBy=%22height%22&startAt=3&limitToFirst=2").body)
    assertEquals("""{"d":{"height":7}}""", get("/dinos.json?ns=r2&orderBy=%22$key%22&limitToLast=1").body)
    // Both bounds are exclusive: between a and d only b and c remain.
    assertEquals("""{"b":{"height":1},"c":{"height":3}}""", get("/dinos.json?ns=r2&orderBy=%22$key%22&startAfter=%22a%22&endBefore=%22d%22").body)
    assertEquals("""{"d":{"height":7}}""", get("/dinos.json?ns=r2&orderBy=%22height%22&equalTo=7").body)
    assertTrue(get("/dinos.json?ns=r2&limitToFirst=1").body.contains("orderBy must be defined when other query parameters are defined"))
    assertTrue(get("/dinos.json?ns=r2&orderBy=%22$key%22&limitToFirst=1&limitToLast=1").body.contains("Only one of limitToFirst and limitToLast may be specified"))
  }

  @Test def shallowReadListsKeys(): Unit = {
    put("/.json?ns=r3", """{"k1":{"x":1},"k2":2,"k3":"s"}""")
    assertEquals("""{"k1":true,"k2":true,"k3":true}""", get("/.json?ns=r3&shallow=true").body)
    // A shallow read takes a key range without orderBy: after k1, limitToFirst=1 leaves k2.
    assertEquals("""{"k2":true}""", get("/.json?ns=r3&shallow=true&limitToFirst=1&startAfter=k1").body)
    assertEquals(400, get("/.json?ns=r3&shallow=true&limitToLast=1").statusCode)
    // Shallow reads refuse both limitToLast and an ETag request.
    assertEquals(400, get("/.json?ns=r3&shallow=true", "X-Firebase-ETag" -> "true").statusCode)
  }

  @Test def etagReadsAndConditionalWrites(): Unit = {
    put("/x.json?ns=r4", "1")
    val first = get("/x.json?ns=r4", "X-Firebase-ETag" -> "true")
    val etag = header(first, "ETag")
    assertNotNull(etag)
    assertEquals(304, get("/x.json?ns=r4", "If-None-Match" -> etag).statusCode)
    // A failed If-Match gives 412, and its body and ETag carry the current value, so a client can
    // retry with them.
    val stale = put("/x.json?ns=r4", "2", "If-Match" -> "not-the-etag")
    assertEquals(412, stale.statusCode)
    assertEquals("1", stale.body)
    assertEquals(etag, header(stale, "ETag"))
    assertEquals(200, put("/x.json?ns=r4", "2", "If-Match" -> etag).statusCode)
    // If-None-Match on a write fails while the stored value still has that tag.
    assertEquals(412, put("/x.json?ns=r4", "3", "If-None-Match" -> header(get("/x.json?ns=r4", "X-Firebase-ETag" -> "true"), "ETag")).statusCode)
    assertEquals(400, put("/x.json?ns=r4", "3", "If-Match" -> etag, "If-None-Match" -> etag).statusCode)
    // After the write of 2 the first tag is stale, so a conditional DELETE fails the same way.
    assertEquals(412, server.send("DELETE", "/x.json?ns=r4", headers = Seq("If-Match" -> etag)).statusCode)
  }

  @Test def writesSetPushMergeDeleteAndOverride(): Unit = {
    val before = System.currentTimeMillis
    // The .sv timestamp placeholder becomes the server clock in milliseconds, bounded by the times
    // read around the write.
    val set = put("/m.json?ns=r5", """{"ts":{".sv":"timestamp"},"a":{"b":1,"c":2}}""")
    assertEquals(200, set.statusCode)
    val ts = get("/m/ts.json?ns=r5").body.toLong
    assertTrue(ts >= before && ts <= System.currentTimeMillis, set.body)
    assertEquals(400, put("/m/sv.json?ns=r5", """{"a":1,".sv":"timestamp"}""").statusCode)
    val pushed = server.send("POST", "/m/list.json?ns=r5", """{"msg":"hi"}""")
    // The pushed key is a dash followed by 19 characters drawn from -, _, digits and letters.
    assertTrue(pushed.body.matches("""\{"name":"-[-_0-9A-Za-z]{19}"\}"""), pushed.body)
    // PATCH keys are paths under the target, and null removes a child, so a becomes {"b":5}.
    assertEquals(200, server.send("PATCH", "/m.json?ns=r5", """{"a/b":5,"a/c":null}""").statusCode)
    assertEquals("""{"b":5}""", get("/m/a.json?ns=r5").body)
    assertEquals("null", server.send("DELETE", "/m/a.json?ns=r5").body)
    assertEquals("null", get("/m/a.json?ns=r5").body)
    put("/m/o.json?ns=r5", "1")
    // The override header makes this GET act as a DELETE.
    server.send("GET", "/m/o.json?ns=r5", headers = Seq("X-HTTP-Method-Override" -> "DELETE"))
    assertEquals("null", get("/m/o.json?ns=r5").body)
    assertEquals(400, put("/m.json?ns=r5", "", "Content-Type" -> "application/json").statusCode)
    assertTrue(put("/m/w.json?ns=r5&writeSizeLimit=huge", "1").body.contains("writeSizeLimit should be one of"))
  }

  @Test def authenticatedRequestsAndPreflight(): Unit = {
    assertEquals(200, put("/a.json?ns=r6&auth=r6", "1").statusCode)
    assertEquals(200, get("/a.json?ns=r6&access_token=owner").statusCode)
    assertEquals(200, get("/a.json?ns=r6", "Authorization" -> "Bearer owner").statusCode)
    // A preflight echoes the Origin and the requested headers, and its method list includes PATCH.
    val preflight = server.send("OPTIONS", "/a.json?ns=r6", headers = Seq("Origin" -> "http://x", "Access-Control-Request-Headers" -> "content-type"))
    assertEquals(200, preflight.statusCode)
    assertEquals("http://x", header(preflight, "Access-Control-Allow-Origin"))
    assertTrue(header(preflight, "Access-Control-Allow-Methods").contains("PATCH"))
    assertEquals("content-type", header(preflight, "Access-Control-Allow-Headers"))
  }

  @Test def eventStreamSendsPutThenChanges(): Unit = {
    put("/chat.json?ns=r7", """{"a":1}""")
    val request = HttpRequest.newBuilder(URI.create(server.url("/chat.json?ns=r7"))).header("Accept", "text/event-stream").build()
    val stream = TestServer.client.send(request, HttpResponse.BodyHandlers.ofInputStream())
    assertTrue(stream.headers.firstValue("Content-Type").get.startsWith("text/event-stream"))
    val lines = new BufferedReader(new InputStreamReader(stream.body))
    // Each event takes three lines (event name, data, blank separator), and readLine blocks until
    // the server sends them.
    def event(): (String, String) = {
      val e = lines.readLine(); val d = lines.readLine(); lines.readLine()
      (e, d)
    }
    assertEquals(("event: put", """data: {"path":"/","data":{"a":1}}"""), event())
    put("/chat/b.json?ns=r7", "2")
    // A later write under the listened path arrives with its path relative to that location.
    assertEquals(("event: put", """data: {"path":"/b","data":2}"""), event())
    stream.body.close()
  }
}
