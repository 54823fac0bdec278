/*
 * Checks how security rules and the admin endpoints under /.settings, /.inspect and /.upload
 * govern requests, over both REST and the websocket. Each test uses its own ns value for its rules
 * and data. Fixtures come from the companion object: token builds an unsigned token the server
 * accepts, json parses replies with Jackson, and status builds the exact text of a websocket reply
 * frame. error reduces a failed response to its status code and JSON error text, for comparison
 * with the two expected denials.
 */
package com.firebase.server

import java.io.{BufferedReader, InputStreamReader}
import java.net.URI
import java.net.http.{HttpRequest, HttpResponse, WebSocket}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import java.util.concurrent.TimeUnit

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class SettingsRulesTest {
  import RealtimeProtocolTest.Ws
  import SettingsRulesTest._

  private def server = TestServer.shared
  private def get(path: String, headers: (String, String)*) = server.send("GET", path, headers = headers)
  private def put(path: String, body: String) = server.send("PUT", path, body)
  private def post(path: String, body: String) = server.send("POST", path, body)
  /**
   * Meant only for error replies: if the body has no error field, get returns null and asText
   * throws.
   */
  private def error(r: HttpResponse[String]) = (r.statusCode, json(r.body).get("error").asText)
  /**
   * The two denials differ in status and in the trailing period. The tests expect 401 when a rule
   * refuses and 403 when an owner-only endpoint gets no token.
   */
  private val Denied = (401, "Permission denied")
  private val NoToken = (403, "Permission denied.")

  @Test def rulesAreSetReadBackAndCheckedByTheParser(): Unit = {
    // The rules text carries block and line comments. The reads below get it back verbatim, and
    // only format=strict returns the parsed JSON without them.
    val commented = "{ /* open */ \"rules\": {\".read\": true, // all\n \".write\": true}}"
    assertEquals("""{"status":"ok"}""", put("/.settings/rules.json?ns=st-rules&access_token=owner", commented).body)
    assertEquals(commented, get("/.settings/rules.json?ns=st-rules&access_token=owner").body)
    assertEquals(json("""{"rules":{".read":true,".write":true}}"""), json(get("/.settings/rules.json?ns=st-rules&access_token=owner&format=strict").body))
    // Inside the whole settings object, the rules appear as the raw text string.
    assertEquals(commented, json(get("/.settings.json?ns=st-rules&access_token=owner").body).get("rules").asText)
    // An expression that does not parse is rejected with a position-prefixed message.
    assertEquals((400, "1:27: missing ; before statement\n"), error(put("/.settings/rules.json?ns=st-rules&access_token=owner", """{"rules":{".read":"foo bar"}}""")))
    // dryRun=true only checks the rules, so the read after it still returns the commented text.
    assertEquals(200, put("/.settings/rules.json?ns=st-rules&access_token=owner&dryRun=true", """{"rules":{".read":false}}""").statusCode)
    assertEquals(400, put("/.settings/rules.json?ns=st-rules&access_token=owner&dryRun=true", """{"rules":{".read":"foo bar"}}""").statusCode)
    assertEquals(commented, get("/.settings/rules.json?ns=st-rules&access_token=owner").body)
    assertEquals(NoToken, error(put("/.settings/rules.json?ns=st-rules", """{"rules":{}}""")))
    assertEquals(NoToken, error(get("/.settings/rules.json?ns=st-rules")))
    assertEquals(NoToken, error(get("/.settings.json?ns=st-rules")))
    // An empty body, a path below rules, and an unknown settings key are each a 400.
    assertEquals((400, "No data supplied."), error(put("/.settings/rules.json?ns=st-rules&access_token=owner", "")))
    assertEquals((400, "Invalid path"), error(put("/.settings/rules/x.json?ns=st-rules&access_token=owner", "{}")))
    assertEquals((400, "Invalid path"), error(get("/.settings/nope.json?ns=st-rules&access_token=owner")))
  }

  @Test def restRequestsFollowAuthValidateAndIndexRules(): Unit = {
    // ItemRules lets any signed-in user read and only uid alice write, and each item must have a
    // height child.
    put("/.settings/rules.json?ns=st-rest&access_token=owner", ItemRules)
    assertEquals(Denied, error(get("/items.json?ns=st-rest")))
    assertEquals(200, put(s"/items/a.json?ns=st-rest&auth=${token("alice")}", """{"height":3}""").statusCode)
    assertEquals(200, put(s"/items/b.json?ns=st-rest&auth=${token("alice")}", """{"height":1}""").statusCode)
    // A different uid fails the .write rule.
    assertEquals(Denied, error(put(s"/items/c.json?ns=st-rest&auth=${token("bob")}", """{"height":2}""")))
    // The right uid fails anyway, because without a height child the $id .validate is false.
    assertEquals(Denied, error(put(s"/items/c.json?ns=st-rest&auth=${token("alice")}", """{"width":2}""")))
    // height is indexed, so this ordered read works; the lowest height is b.
    assertEquals("""{"b":{"height":1}}""", get(s"/items.json?ns=st-rest&auth=${token("bob")}&orderBy=%22height%22&limitToFirst=1").body)
    assertEquals((400, """Index not defined, add ".indexOn": "width", for path "/items", to the rules"""),
      error(get(s"/items.json?ns=st-rest&auth=${token("bob")}&orderBy=%22width%22")))
    // A token without 'iat' is not valid, so the request is unauthenticated.
    val noIat = Seq("""{"alg":"none"}""", """{"sub":"alice"}""").map(b64).mkString("", ".", ".")
    assertEquals(Denied, error(put(s"/items/d.json?ns=st-rest&auth=$noIat", """{"height":2}""")))
    // query.orderBy lets a read rule depend on the request's query; ordering by height makes this
    // rule false.
    put("/.settings/rules.json?ns=st-ne&access_token=owner", """{"rules":{"items":{".read":"query.orderBy != 'height'",".indexOn":"height"}}}""")
    assertEquals(Denied, error(get("/items.json?ns=st-ne&orderBy=%22height%22")))
  }

  @Test def websocketRequestsFollowTheSameRules(): Unit = {
    put("/.settings/rules.json?ns=st-ws&access_token=owner", ItemRules)
    put("/items/a.json?ns=st-ws&access_token=owner", """{"height":3}""")
    val ws = new Ws(server, "/.ws?ns=st-ws&v=5")
    // Before any auth, auth != null denies the read.
    assertEquals(status(1, "permission_denied", "\"Permission denied\""), ws.request(1, "g", """{"p":"/items"}"""))
    // An unparsable credential gives invalid_token. The reply's r field echoes whatever request
    // number was sent, here 10.
    assertEquals(status(10, "invalid_token", "\"Could not parse auth token.\""), ws.request(10, "auth", """{"cred":"garbage"}"""))
    // A successful auth echoes the uid, the token claims, the provider anonymous and a null
    // expiry.
    assertEquals(status(2, "ok", s"""{"auth":{"uid":"bob","token":{"sub":"bob","iat":1},"provider":"anonymous"},"expires":null}"""),
      ws.request(2, "auth", s"""{"cred":"${token("bob")}"}"""))
    // This uid passes the read rule but not the write rule.
    assertEquals(status(3, "permission_denied", "\"Permission denied\""), ws.request(3, "p", """{"p":"/items/z","d":{"height":1}}"""))
    assertEquals(status(4, "ok", """{"a":{"height":3}}"""), ws.request(4, "g", """{"p":"/items"}"""))
    ws.request(5, "auth", s"""{"cred":"${token("alice")}"}""")
    // After switching to the allowed uid the set succeeds, and its reply data is the empty string.
    assertEquals(status(6, "ok", "\"\""), ws.request(6, "p", """{"p":"/items/z","d":{"height":1}}"""))
    assertEquals(status(7, "permission_denied", "\"Permission denied\""), ws.request(7, "p", """{"p":"/items/y","d":{"w":1}}"""))
    // A query on an unindexed child still succeeds but warns no_index for that child key.
    assertEquals(status(8, "ok", """{"w":["no_index"]}"""), ws.request(8, "q", """{"p":"/items","q":{"i":"w"},"t":1,"h":""}"""))
    // Signing out revokes the listen the read rule allowed.
    ws.request(9, "unauth", "{}")
    // The revocation frame has action c, for path items with a null query.
    val revoked = """{"t":"d","d":{"b":{"p":"items","q":null},"a":"c"}}"""
    assertTrue(ws.seen.contains(revoked) || Iterator.continually(ws.next()).contains(revoked))
    ws.socket.abort()
  }

  @Test def ruleExpressionsSeeDataRootNewDataAndVariables(): Unit = {
    put("/.settings/rules.json?ns=st-expr&access_token=owner", """{"rules":{
      "open":{".read":true,".write":true},
      "users":{"$uid":{".read":"root.child('open/flag').val() === true",
        ".write":"auth.uid === $uid && (!data.exists() || data.child('owner').val() === auth.uid)",
        "age":{".validate":"newData.isNumber() && newData.val() >= 0"},
        "$other":{".validate":"$other.beginsWith('x') || $other == 'owner'"}}},
      "admins":{".write":"auth.token.admin === true"}}}""")
    val alice = token("alice")
    // This passes: no data exists yet for the write rule, age is a non-negative number, xa begins
    // with x, and owner is allowed by $other.
    assertEquals(200, put(s"/users/alice.json?ns=st-expr&auth=$alice", """{"owner":"alice","age":3,"xa":1}""").statusCode)
    // Each write breaks one .validate: a negative age, age as a string, or the key yy, which
    // neither starts with x nor equals owner.
    for (denied <- Seq("""{"owner":"alice","age":-1}""", """{"owner":"alice","age":"3"}""", """{"owner":"alice","yy":1}"""))
      assertEquals(Denied, error(put(s"/users/alice.json?ns=st-expr&auth=$alice", denied)), denied)
    // $uid binds to the path segment, so writing under another user's key fails.
    assertEquals(Denied, error(put(s"/users/bob.json?ns=st-expr&auth=$alice", """{"owner":"alice"}""")))
    // A PATCH still runs the age .validate, so 5 passes and -5 fails.
    assertEquals(200, server.send("PATCH", s"/users/alice.json?ns=st-expr&auth=$alice", """{"age":5}""").statusCode)
    assertEquals(Denied, error(server.send("PATCH", s"/users/alice.json?ns=st-expr&auth=$alice", """{"age":-5}""")))
    // The read rule checks open/flag through root, and flag is not yet true.
    assertEquals(Denied, error(get("/users/alice.json?ns=st-expr")))
    put("/open/flag.json?ns=st-expr", "true")
    assertEquals("""{"age":5,"owner":"alice","xa":1}""", get("/users/alice.json?ns=st-expr").body)
    // Once the stored owner is someone else, data.child('owner') denies the write.
    put("/users/alice/owner.json?ns=st-expr&access_token=owner", "\"bob\"")
    assertEquals(Denied, error(put(s"/users/alice.json?ns=st-expr&auth=$alice", """{"owner":"alice"}""")))
    assertEquals(Denied, error(put(s"/admins/x.json?ns=st-expr&auth=$alice", "1")))
    // The claims argument adds admin true to the token, which auth.token.admin then sees.
    assertEquals(200, put(s"/admins/x.json?ns=st-expr&auth=${token("carol", ""","admin":true""")}", "1").statusCode)
  }

  @Test def adminRolesBypassRulesAndGuardSettings(): Unit = {
    // The rules deny every read and write, and n must be a string.
    put("/.settings/rules.json?ns=st-admin&access_token=owner", """{"rules":{".read":false,".write":false,"n":{".validate":"newData.isString()"}}}""")
    // The owner token bypasses every rule, including .validate, so the number 1 is stored.
    assertEquals("1", put("/n.json?ns=st-admin&access_token=owner", "1").body)
    // viewer can read and can see settings, but it cannot write data or change a switch; editor
    // can change switches.
    assertEquals("1", get("/n.json?ns=st-admin&access_token=viewer").body)
    assertEquals(Denied, error(put("/n.json?ns=st-admin&access_token=viewer", "2")))
    assertEquals("\"large\"", get("/.settings/defaultWriteSizeLimit.json?ns=st-admin&access_token=viewer").body)
    assertEquals(Denied, error(put("/.settings/forgeDataEnabled.json?ns=st-admin&access_token=viewer", "false")))
    assertEquals(200, put("/.settings/forgeDataEnabled.json?ns=st-admin&access_token=editor", "false").statusCode)
  }

  @Test def simulationEvaluatesRulesWithoutData(): Unit = {
    // Posting to the rules endpoint simulates one action against the given rules text and returns
    // each rule it evaluated and the result.
    def simulate(body: String) = post("/.settings/rules.json?ns=st-sim&access_token=owner", body)
    val readRule = """"rules":"{\"rules\":{\".read\":\"auth.uid == 'u'\"}}""""
    assertEquals("""{"readEvents":{"events":[{"type":"read","path":"/","line":0,"column":18,"expr":"auth.uid == 'u'","result":true,"errors":[]}],"success":true}}""",
      simulate(s"""{$readRule,"auth":{"uid":"u"},"action":{"type":"get","path":"/a"}}""").body)
    assertFalse(json(simulate(s"""{$readRule,"auth":{"uid":"v"},"action":{"type":"get","path":"/a"}}""").body).at("/readEvents/success").asBoolean)
    val write = json(simulate("""{"rules":"{\"rules\":{\"a\":{\".write\":\"newData.val() > 1\"}}}","auth":null,"action":{"type":"put","path":"/a","data":5}}""").body)
    assertTrue(write.at("/writeEvents/success").asBoolean, write.toString)
    // admin ro refuses writes and wo refuses reads; in both cases that denial is the only event
    // listed.
    assertEquals("""{"writeEvents":{"events":[{"type":"admin_read_only_write_denied"}],"success":false}}""",
      simulate("""{"rules":"{\"rules\":{\".write\":true}}","admin":"ro","action":{"type":"patch","path":"/a","data":{"b":1}}}""").body)
    assertEquals("""{"readEvents":{"events":[{"type":"admin_write_only_read_denied"}],"success":false}}""",
      simulate("""{"rules":"{\"rules\":{\".read\":true}}","admin":"wo","action":{"type":"get","path":"/a"}}""").body)
    // A payload holding only rules is rejected as unparsable, and so is an unknown admin value.
    assertEquals((400, """Failed to parse payload {"rules":"{}"}"""), error(simulate("""{"rules":"{}"}""")))
    assertEquals(400, simulate("""{"rules":"{}","admin":"zz","action":{"type":"get","path":"/a"}}""").statusCode)
    assertEquals(NoToken, error(post("/.settings/rules.json?ns=st-sim", """{"rules":"{}"}""")))
  }

  @Test def rulesetsAreCreatedAndLabelled(): Unit = {
    // Each POST stores a ruleset and returns its new id as a quoted 36-character string; the two
    // ids differ.
    val closed = post("/.settings/rulesets.json?ns=st-sets&access_token=owner", """{"rules":{".read":false}}""").body
    val open = post("/.settings/rulesets.json?ns=st-sets&access_token=owner", """{"rules":{".read":true}}""").body
    assertTrue(closed.matches("\"[-0-9a-f]{36}\"") && open != closed, closed + open)
    assertEquals(400, post("/.settings/rulesets.json?ns=st-sets&access_token=owner", """{"rules":{".read":"foo bar"}}""").statusCode)
    // Labelling closed as stable makes it the active rules, as the rules read and the denied data
    // read show.
    assertEquals(200, put("/.settings/ruleset_labels.json?ns=st-sets&access_token=owner", s"""{"stable":$closed,"canary":$open}""").statusCode)
    assertEquals("""{"rules":{".read":false}}""", get("/.settings/rules.json?ns=st-sets&access_token=owner").body)
    assertEquals(Denied, error(get("/a.json?ns=st-sets")))
    // Only stable and canary are valid labels, stable is required, and ids must name existing
    // rulesets.
    assertEquals((400, "invalid label 'beta'"), error(put("/.settings/ruleset_labels.json?ns=st-sets&access_token=owner", s"""{"beta":$open}""")))
    assertEquals((400, "must provide stable ruleset id"), error(put("/.settings/ruleset_labels.json?ns=st-sets&access_token=owner", s"""{"canary":$open}""")))
    assertEquals((400, "no such ruleset: x"), error(put("/.settings/ruleset_labels.json?ns=st-sets&access_token=owner", """{"stable":"x"}""")))
  }

  @Test def secretsAreAddedRemovedAndGrantFullAccess(): Unit = {
    put("/.settings/rules.json?ns=st-sec&access_token=owner", """{"rules":{".read":false,".write":false}}""")
    // POST creates a 40-character alphanumeric secret. Used as auth it gets past rules that deny
    // everything.
    val secret = json(post("/.settings/secrets.json?ns=st-sec&access_token=owner", "").body).asText
    assertTrue(secret.matches("[0-9A-Za-z]{40}"), secret)
    assertTrue(json(get("/.settings/secrets.json?ns=st-sec&access_token=owner").body).elements.asScala.map(_.asText).contains(secret))
    assertEquals("1", put(s"/a.json?ns=st-sec&auth=$secret", "1").body)
    // The literal _secret is accepted as well.
    assertEquals("1", get("/a.json?ns=st-sec&auth=_secret").body)
    assertEquals(204, server.send("DELETE", s"/.settings/secrets/$secret.json?ns=st-sec&access_token=owner").statusCode)
    // Once the secret is deleted it no longer grants anything, and deleting it again is a 400.
    assertEquals(Denied, error(get(s"/a.json?ns=st-sec&auth=$secret")))
    assertEquals((400, "Unknown secret"), error(server.send("DELETE", s"/.settings/secrets/$secret.json?ns=st-sec&access_token=owner")))
    assertEquals((400, "Unsupported operation"), error(server.send("DELETE", "/.settings/secrets.json?ns=st-sec&access_token=owner")))
    assertEquals(NoToken, error(post("/.settings/secrets.json?ns=st-sec", "")))
  }

  @Test def switchesChangeTheNamespace(): Unit = {
    put("/a.json?ns=st-sw", "1")
    // Disabling the namespace makes plain requests fail with 423, while the owner token can still
    // read.
    assertEquals(200, put("/.settings/enabled.json?ns=st-sw&access_token=owner", "false").statusCode)
    assertEquals((423, "The Firebase database 'st-sw' has been disabled by a database owner."), error(get("/a.json?ns=st-sw")))
    assertEquals("1", get("/a.json?ns=st-sw&access_token=owner").body)
    put("/.settings/enabled.json?ns=st-sw&access_token=owner", "true")
    assertEquals("1", get("/a.json?ns=st-sw").body)
    // Each switch answers status ok and reads back the exact JSON value written.
    for ((name, value) <- Seq("defaultWriteSizeLimit" -> "\"small\"", "forgeDataEnabled" -> "false", "strictTriggerValidation" -> "false")) {
      assertEquals("""{"status":"ok"}""", put(s"/.settings/$name.json?ns=st-sw&access_token=owner", value).body)
      assertEquals(value, get(s"/.settings/$name.json?ns=st-sw&access_token=owner").body)
    }
    assertEquals((400, "Unsupported operation"), error(put("/.settings/enabled.json?ns=st-sw&access_token=owner", "maybe")))
    // The value must be a JSON string from the listed set: the unknown "tiny" fails, and so does
    // an unquoted small.
    for (size <- Seq("\"tiny\"", "small"))
      assertEquals((400, """defaultWriteSizeLimit should be one of {"medium", "large", "unlimited", "small"}"""),
        error(put("/.settings/defaultWriteSizeLimit.json?ns=st-sw&access_token=owner", size)))
    // An unknown setting is 404, and a PATCH on the settings object is 405.
    assertEquals(404, put("/.settings/bogus.json?ns=st-sw&access_token=owner", "true").statusCode)
    assertEquals(405, server.send("PATCH", "/.settings.json?ns=st-sw&access_token=owner", "{}").statusCode)
  }

  @Test def profileStreamsLogOneEventPerOperation(): Unit = {
    for (prefix <- Seq(".settings", ".inspect")) {
      // The namespace differs per prefix by its length: ".settings" gives st-prof9 and ".inspect"
      // gives st-prof8.
      val ns = "st-prof" + prefix.length
      get(s"/x.json?ns=$ns") // the profiler is looked up with a 1 s limit, so the namespace is loaded first
      val stream = TestServer.client.send(HttpRequest.newBuilder(URI.create(server.url(s"/$prefix/profile.json?ns=$ns&access_token=owner")))
        .header("Accept", "text/event-stream").build(), HttpResponse.BodyHandlers.ofInputStream())
      val lines = new BufferedReader(new InputStreamReader(stream.body))
      def event(): (String, String) = { val e = lines.readLine(); val d = lines.readLine(); lines.readLine(); (e, d) }
      assertEquals(200, stream.statusCode)
      // The stream opens with an open event whose data is null.
      assertEquals(("event: open", "data: null"), event())
      put(s"/x.json?ns=$ns", """{"a":1}""")
      get(s"/x.json?ns=$ns")
      // One write and one read produce three log events. Comparing them as a map ignores their
      // order.
      val logs = List.fill(3)(event())
      assertEquals(List.fill(3)("event: log"), logs.map(_._1))
      val byName = logs.map(l => json(l._2.stripPrefix("data: "))).map(e => e.get("name").asText -> e.get("bytes").asInt).toMap
      // 7 is the length of {"a":1}, both as written and as read back; the broadcast reports 0.
      assertEquals(Map("rest-write" -> 7, "listener-broadcast" -> 0, "rest-read" -> 7), byName)
      stream.body.close()
      // The profile stream needs the owner token, and even with it the bare prefix path answers
      // 403.
      assertEquals(NoToken, error(get(s"/$prefix/profile.json?ns=$ns", "Accept" -> "text/event-stream")))
      assertEquals(NoToken, error(get(s"/$prefix.json?ns=$ns&access_token=owner", "Accept" -> "text/event-stream")))
    }
    // Other settings paths answer 406 to an event-stream request.
    assertEquals((406, "Event stream is not supported by this endpoint"),
      error(get("/.settings/rules.json?ns=st-prof&access_token=owner", "Accept" -> "text/event-stream")))
  }

  @Test def coverageReportCountsEvaluationsSinceTheRulesWereSet(): Unit = {
    val rules = """{"rules":{".read":"auth != null"}}"""
    put("/.settings/rules.json?ns=st-cov&access_token=owner", rules)
    // Two reads without auth make auth != null false twice, and one read with a token makes it
    // true once, hence counts 2 and 1.
    get("/a.json?ns=st-cov")
    get("/a.json?ns=st-cov")
    get(s"/a.json?ns=st-cov&auth=${token("alice")}")
    // The coverage report is read without any token.
    val report = json(get("/.inspect/coverage.json?ns=st-cov").body)
    assertEquals(rules, report.get("rules").asText)
    val read = report.at("/report/.read")
    assertEquals(("auth != null", "0:19", "0:30"), (read.get("text").asText, read.get("location-start").asText, read.get("location-end").asText))
    assertEquals(json("""[{"value":false,"count":2},{"value":true,"count":1}]"""), read.get("values"))
    // Without .json the coverage comes as an HTML page that embeds the JSON report in a script
    // variable.
    val page = get("/.inspect/coverage?ns=st-cov")
    assertEquals("text/html; charset=UTF-8", page.headers.firstValue("Content-Type").get)
    assertTrue(page.body.contains(s"var coverage = ${report.toString};"), page.body)
    // Setting the rules again, even to the same text, resets the counts.
    put("/.settings/rules.json?ns=st-cov&access_token=owner", rules)
    assertEquals(0, json(get("/.inspect/coverage.json?ns=st-cov").body).at("/report/.read/values").size)
  }

  @Test def databasesAndConcurrentsListWhatIsInUse(): Unit = {
    put("/a.json?ns=st-db1", "1")
    // Listing through st-db2 still shows st-db1.
    val names = json(get("/.inspect/databases.json?ns=st-db2").body).elements.asScala.map(_.get("name").asText).toSet
    assertTrue(Set("st-db1", "st-db2").subsetOf(names), names.toString)
    val ws = new Ws(server, "/.ws?ns=st-conc&v=5")
    // With the namespace's own name as the credential, concurrents reports the connection as
    // namespace admin.
    ws.request(1, "auth", """{"cred":"st-conc"}""")
    val list = json(get("/.inspect/concurrents.json?ns=st-conc&access_token=owner").body)
    assertEquals(1, list.size, list.toString)
    assertEquals("as namespace admin", list.get(0).get("auth").asText)
    assertTrue(list.get(0).get("client").asText.contains("127.0.0.1"), list.toString)
    assertEquals(NoToken, error(get("/.inspect/concurrents.json?ns=st-conc")))
    ws.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS)
    // The connection may still be listed right after the close, so the list is polled for up to 10
    // s until it is empty.
    val deadline = System.currentTimeMillis + 10000
    while (get("/.inspect/concurrents.json?ns=st-conc&access_token=owner").body != "[]" && System.currentTimeMillis < deadline) Thread.sleep(50)
    assertEquals("[]", get("/.inspect/concurrents.json?ns=st-conc&access_token=owner").body)
  }

  @Test def uploadWritesTheFilesJson(): Unit = {
    // Builds a single-part multipart form, with boundary XyZ, carrying the file as b.json.
    def upload(path: String, file: String) = server.send("POST", path,
      s"""--XyZ\r\nContent-Disposition: form-data; name="file"; filename="b.json"\r\nContent-Type: application/json\r\n\r\n$file\r\n--XyZ--\r\n""",
      Seq("Content-Type" -> "multipart/form-data; boundary=XyZ"))
    val done = upload("/.upload?ns=st-up&access_token=owner", """{"users":{"ada":1}}""")
    assertEquals((200, """<script type="text/javascript">window.top.fileUploadComplete();</script>"""), (done.statusCode, done.body.trim))
    // The path before .upload is where the file lands: the root for /.upload and sub for
    // /sub.upload, as the combined read shows.
    upload("/sub.upload?ns=st-up&access_token=owner", "[1,2]")
    assertEquals("""{"sub":[1,2],"users":{"ada":1}}""", get("/.json?ns=st-up").body)
    // A GET is 405, a non-multipart body is 400, and so is a file starting with a byte-order mark.
    assertEquals((405, "POST request required"), { val r = get("/.upload?ns=st-up&access_token=owner"); (r.statusCode, r.body) })
    assertEquals((400, "Missing multipart file upload"), { val r = post("/.upload?ns=st-up&access_token=owner", "{}"); (r.statusCode, r.body) })
    assertEquals((400, "Invalid data; BOM files are not supported."), { val r = upload("/.upload?ns=st-up&access_token=owner", "\uFEFF{}"); (r.statusCode, r.body) })
    // Uploads are checked against the write rules like any other write.
    put("/.settings/rules.json?ns=st-up&access_token=owner", """{"rules":{".write":false}}""")
    assertEquals((401, "Permission denied"), { val r = upload("/.upload?ns=st-up", "1"); (r.statusCode, r.body) })
  }
}

object SettingsRulesTest {
  /**
   * Reads need any auth, writes need uid alice, items are indexed on height, and each item must
   * have a height child.
   */
  val ItemRules: String = """{"rules":{".read":"auth != null",".write":"auth.uid == 'alice'",
    "items":{".indexOn":["height"],"$id":{".validate":"newData.hasChildren(['height'])"}}}}"""

  /**
   * One mapper is shared by every parse; readTree throws on text that is not JSON.
   */
  private val mapper = new ObjectMapper()
  def json(s: String): JsonNode = mapper.readTree(s)

  /**
   * URL-safe base64 without padding, which is how each token segment is encoded.
   */
  def b64(s: String): String = Base64.getUrlEncoder.withoutPadding.encodeToString(s.getBytes(UTF_8))

  /** An unsigned ID token, as the emulator accepts: any header with an 'alg', a 'sub' and an 'iat'. */
  def token(uid: String, claims: String = ""): String =
    // For example, token("u") is b64({"alg":"none"}), a dot, b64({"sub":"u","iat":1}), and a final
    // dot with an empty signature. claims is spliced inside the payload, so it must start with a
    // comma.
    Seq("""{"alg":"none"}""", s"""{"sub":"$uid","iat":1$claims}""").map(b64).mkString("", ".", ".")

  /**
   * d is inserted as raw JSON, so string data must already carry its quotes, as in "\"\"".
   */
  def status(r: Int, s: String, d: String): String = s"""{"t":"d","d":{"r":$r,"b":{"s":"$s","d":$d}}}"""
}
