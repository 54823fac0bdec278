/*
 * Tests function-trigger delivery end to end. Trigger definitions are stored per namespace through
 * the /.settings/functionTriggers endpoint, and data is written over REST. Each matching trigger
 * makes the server POST to a local HTTP stub, and every request the stub gets lands in one shared
 * queue. The server is launched with the stub's host and port, so the stub must be running first;
 * the lazy vals give that order. Each test uses its own namespace, and take removes only that
 * namespace's POSTs, so tests do not see one another's deliveries; the last tests call the parsers
 * and matchers directly.
 */
package com.firebase.server

import java.util.concurrent.ConcurrentLinkedQueue

import com.firebase.util.collections.path.{PathPattern, PathPatternLiteral, PathPatternVariable, PathPatternWildcard}
import com.firebase.util.result.{Error, Value}
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.triggers.{EventType, EventTypes, TriggerDefinition}
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import stubs.FunctionsEmulatorStub

import scala.collection.JavaConverters._

class FunctionTriggersTest {
  import FunctionTriggersTest._

  /**
   * Event prefix of the per-function definitions that gcf builds; write, create, update or delete
   * is appended to it.
   */
  private val legacy = "providers/google.firebase.database/eventTypes/ref."
  private val v1 = "google.firebase.database.ref.v1."
  /**
   * Builds one per-function definition whose name and topic both end in id. For example, gcf("f",
   * "/m/{id}", "write") gives the name .../functions/f, the topic projects/p/topics/f and the
   * event legacy + "write".
   */
  private def gcf(id: String, path: String, event: String) =
    s"""{"name":"projects/p/locations/us-central1/functions/$id","path":"$path","event":"$legacy$event","topic":"projects/p/topics/$id"}"""
  /**
   * Builds a definition with the v1 event prefix, a .../triggers/ name and the namespacePattern
   * that this kind requires. The region goes into the name and defaults to us-central1.
   */
  private def eventarc(id: String, path: String, event: String, ns: String, region: String = "us-central1") =
    s"""{"name":"projects/p/locations/$region/triggers/$id","path":"$path","event":"$v1$event","topic":"projects/p/topics/$id","namespacePattern":"$ns"}"""
  /**
   * PUT replaces the namespace's whole trigger set with a JSON array of the given definitions. The
   * settings endpoint needs the owner token.
   */
  private def setTriggers(ns: String, triggers: String*) =
    server.send("PUT", s"/.settings/functionTriggers.json?ns=$ns&access_token=owner", triggers.mkString("[", ",", "]"))
  /**
   * The reply body is the assertion message, so a refused write shows its reason.
   */
  private def write(method: String, pathAndQuery: String, body: String = null) = {
    val r = server.send(method, pathAndQuery, body)
    assertEquals(200, r.statusCode, r.body)
  }
  /** The trigger POSTs of one namespace as "<topicId> <resource path>", sorted, since they may arrive in any order. */
  private def summary(posts: Seq[Post]) = posts.map(p => s"${p.triggerId} ${p.headers.getOrElse("ce-ref", """/refs/([^"]*)"""".r.findFirstMatchIn(p.body).fold("?")(_.group(1)))}").sorted

  @Test def startsWithFunctionsOptionsAndPostsTriggersOtherwiseUsesNoOpPublisher(): Unit = {
    assertEquals(200, setTriggers("tp5", gcf("f", "/msgs/{id}", "write")).statusCode)
    write("PUT", "/msgs/1.json?ns=tp5", """{"text":"hi"}""")
    // The POST path is /functions/projects/<namespace>/triggers/<id>, which is the layout that
    // Post.ns and Post.triggerId split apart.
    val post = take("tp5", 1).head
    assertEquals(("POST", "/functions/projects/tp5/triggers/f"), (post.method, post.path))
    assertTrue(post.headers("content-type").startsWith("application/json"), post.headers.toString)
    // Without the options, the same job reaches the no-op publisher, which only logs.
    val plain = TestServer.shared
    assertEquals(200, plain.send("PUT", "/.settings/functionTriggers.json?ns=tp5&access_token=owner", s"[${gcf("f", "/msgs/{id}", "write")}]").statusCode)
    assertEquals(200, plain.send("PUT", "/msgs/1.json?ns=tp5", "1").statusCode)
    // Nothing reaches the stub from this server, so the only sign of the job is this log line,
    // awaited for up to 10 seconds.
    plain.waitFor("publish called on no-op publisher: Triggers are disabled", 10000)
  }

  @Test def settingsSetUpsertAndRejectTriggerDefinitions(): Unit = {
    val set = setTriggers("ts6", gcf("a", "/msgs/{id}", "write"), eventarc("b", "/msgs/{id}", "written", "ts6"))
    // A stored set is answered with exactly this body, not with an echo of the definitions.
    assertEquals((200, """{"status":"ok"}"""), (set.statusCode, set.body))
    val url = "/.settings/functionTriggers.json?ns=ts6&access_token=owner"
    // Upserting "a" under the same name moves it to /other; "c" is added beside the others.
    assertEquals(200, server.send("POST", url, gcf("a", "/other/{id}", "write")).statusCode)
    assertEquals(200, server.send("POST", url, gcf("c", "/msgs/{id}", "create")).statusCode)
    write("PUT", "/msgs/1.json?ns=ts6", "1")
    write("PUT", "/other/2.json?ns=ts6", "2")
    // After the upsert, "a" fires only under /other, while "b" and "c" fire for /msgs/1. If a's
    // old /msgs pattern had stayed, a fourth entry would appear, because take waits a little past
    // the count.
    assertEquals(Seq("a other/2", "b msgs/1", "c msgs/1"), summary(take("ts6", 3)))

    // Each bad payload must get a 400 whose body names the reason. The query defaults to the owner
    // token, so only the payload differs between cases.
    def rejected(method: String, body: String, reason: String, query: String = "&access_token=owner"): Unit = {
      val r = server.send(method, s"/.settings/functionTriggers.json?ns=ts6$query", body)
      assertEquals(400, r.statusCode, body)
      assertTrue(r.body.contains(reason), r.body)
    }
    // Each case breaks a single field: a bare id as the name, a topic without its project prefix,
    // an unknown event, and a '.' inside a path segment.
    rejected("POST", gcf("a", "/x", "write").replace("projects/p/locations/us-central1/functions/a", "a"), "Invalid name")
    rejected("POST", gcf("a", "/x", "write").replace("projects/p/topics/a", "topics/a"), "Invalid topic")
    rejected("POST", gcf("a", "/x", "nope"), "Invalid event")
    rejected("POST", gcf("a", "/x.y", "write"), "Invalid token in path pattern")
    rejected("POST", "[1]", "Unable to parse trigger definition from payload")
    // Dropping namespacePattern from a v1 definition is refused. So is a pattern with a slash, and
    // so is a name that lacks the other required fields.
    rejected("PUT", s"[${eventarc("b", "/x", "written", "ts6").replace(""","namespacePattern":"ts6"""", "")}]", "namespacePattern required")
    rejected("PUT", s"[${eventarc("b", "/x", "written", "a/b")}]", "namespacePattern must be a single segment")
    rejected("PUT", """[{"name":"projects/p/flows/f"}]""", TriggerDefinition.ERROR_MISSING_FIELDS)
    // With no token the settings PUT is refused with 403; with the viewer token it is refused with
    // 401.
    assertEquals(403, server.send("PUT", "/.settings/functionTriggers.json?ns=ts6", "[]").statusCode)
    assertEquals(401, server.send("PUT", "/.settings/functionTriggers.json?ns=ts6&access_token=viewer", "[]").statusCode)
  }

  @Test def writesDeliverLegacyAndCloudEventPayloads(): Unit = {
    // The data is written before any trigger exists, so only the next write fires. Its before
    // value is this first write.
    write("PUT", "/msgs/1.json?ns=tj1", """{"text":"hi","n":1}""")
    // The v1 trigger uses the pattern tj*, which matches this namespace.
    setTriggers("tj1", gcf("f", "/msgs/{id}", "write"), eventarc("e", "/msgs/{id}", "written", "tj*"))
    write("PUT", "/msgs/1/text.json?ns=tj1", "\"bye\"")
    val posts = take("tj1", 2).map(p => p.triggerId -> p).toMap
    val gcfPost = posts("f")
    // Group 1 captures the timestamp and group 3 the event id. Both vary per event, so the body is
    // compared with them replaced by T, and the Cloud-Event headers are checked against them
    // below.
    val stamped = """"timestamp":"(\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d(\.\d+)?Z)","eventId":"([^"]+)"""".r
    assertNotNull(stamped.findFirstIn(gcfPost.body).orNull, gcfPost.body)
    assertEquals(
      s"""{"eventType":"${legacy}write","params":{"id":"1"},"auth":{"admin":false},"domain":"localhost",""" +
        """"data":{"data":{"n":1,"text":"hi"},"delta":{"text":"bye"}},"resource":"projects/_/instances/tj1/refs/msgs/1",T}""",
      stamped.replaceAllIn(gcfPost.body, "T"))
    // The legacy POST carries everything in its body and has no ce- headers.
    assertFalse(gcfPost.headers.keys.exists(_.startsWith("ce-")), gcfPost.headers.toString)

    val cloudEvent = posts("e")
    assertEquals("/functions/projects/tj1/triggers/e", cloudEvent.path)
    assertEquals(
      """{"@type":"type.googleapis.com/google.events.firebase.database.v1.ReferenceEventData","data":{"n":1,"text":"hi"},"delta":{"text":"bye"}}""",
      cloudEvent.body)
    // ce-id and ce-time change on every event, so they are removed here. Below, the time must
    // equal the legacy timestamp and the id must differ from the legacy event id.
    val ce = cloudEvent.headers.filter(_._1.startsWith("ce-")) - "ce-id" - "ce-time"
    assertEquals(Map(
      "ce-source" -> "//firebasedatabase.googleapis.com/projects/_/locations/us-central1/instances/tj1",
      "ce-subject" -> "refs/msgs/1", "ce-ref" -> "msgs/1", "ce-instance" -> "tj1", "ce-type" -> s"${v1}written",
      "ce-specversion" -> "1.0", "ce-datacontenttype" -> "application/json", "ce-location" -> "us-central1",
      "ce-firebasedatabasehost" -> "localhost"), ce)
    assertEquals(stamped.findFirstMatchIn(gcfPost.body).get.group(1), cloudEvent.headers("ce-time"))
    assertNotEquals(stamped.findFirstMatchIn(gcfPost.body).get.group(3), cloudEvent.headers("ce-id"))
  }

  @Test def noPostForWritesTheTriggersDoNotMatch(): Unit = {
    // Only e, f and marker can fire for the writes below. otherdb wants a namespace beginning with
    // "other", and region names europe-west1 rather than the default us-central1.
    setTriggers("tn1",
      gcf("f", "/msgs/{id}/text", "write"),
      eventarc("e", "/rooms/{r=a*}", "written", "tn1"),
      eventarc("otherdb", "/rooms/{r}", "written", "other*"),
      eventarc("region", "/rooms/{r}", "written", "tn1", region = "europe-west1"),
      gcf("marker", "/marker", "write"))
    write("PUT", "/other/1/text.json?ns=tn1", "1") // another literal segment
    write("PUT", "/msgs/1/title.json?ns=tn1", "1") // beside the trigger path
    write("PUT", "/msgs.json?ns=tn1", "1") // above it, with nothing to delete below
    write("PUT", "/rooms/b1.json?ns=tn1", "1") // the wildcard wants "a*"
    write("PUT", "/msgs/2/text.json?ns=tn1", "1")
    write("PUT", "/rooms/a1.json?ns=tn1", "1")
    // Written last. Any POST from the earlier, non-matching writes would show up as an extra
    // entry, because take waits a little past the count.
    write("PUT", "/marker.json?ns=tn1", "1")
    assertEquals(Seq("e rooms/a1", "f msgs/2/text", "marker marker"), summary(take("tn1", 3)))
  }

  @Test def disableTriggersFromAnAdminSendsNothing(): Unit = {
    setTriggers("td1", gcf("f", "/msgs/{id}", "write"))
    // Both the PUT and the PATCH by the owner with disableTriggers=true send no POST.
    write("PUT", "/msgs/1.json?ns=td1&access_token=owner&disableTriggers=true", "1")
    write("PATCH", "/msgs.json?ns=td1&access_token=owner&disableTriggers=true", """{"2":2}""")
    val denied = server.send("PUT", "/msgs/3.json?ns=td1&disableTriggers=true", "3")
    assertTrue(denied.statusCode >= 400 && denied.body.contains("allowed to specify disableTriggers"), denied.body)
    // disableTriggers=false still fires, so msgs/4 is the only POST in the namespace.
    write("PUT", "/msgs/4.json?ns=td1&access_token=owner&disableTriggers=false", "4")
    assertEquals(Seq("f msgs/4"), summary(take("td1", 1)))
  }

  @Test def eventTypesFireOnCreateUpdateDeleteAndCascadedDeletes(): Unit = {
    // One legacy trigger per event type, plus a v1 "written" trigger that fires on every change.
    // So each step expects exactly one typed event plus w.
    setTriggers("te1", gcf("c", "/m/{id}", "create"), gcf("u", "/m/{id}", "update"), gcf("d", "/m/{id}", "delete"),
      eventarc("w", "/m/{id}", "written", "te1"))
    write("PUT", "/m/a.json?ns=te1", """{"x":1,"y":2}""")
    assertEquals(Seq("c m/a", "w m/a"), summary(take("te1", 2)))
    write("DELETE", "/m/a/x.json?ns=te1") // a keeps y: an update
    assertEquals(Seq("u m/a", "w m/a"), summary(take("te1", 2)))
    write("DELETE", "/m/a/y.json?ns=te1") // a becomes empty: a delete
    assertEquals(Seq("d m/a", "w m/a"), summary(take("te1", 2)))
    // Deleting a location that holds nothing changes nothing and sends no POST. Otherwise the next
    // take of four would return a fifth.
    write("DELETE", "/m/none.json?ns=te1")
    // The key c/z writes below c, which creates c as a child of /m.
    write("PATCH", "/m.json?ns=te1", """{"b":1,"c/z":2}""")
    assertEquals(Seq("c m/b", "c m/c", "w m/b", "w m/c"), summary(take("te1", 4)))
    // Replacing /m with a leaf removes both b and c, so each gets a delete.
    write("PUT", "/m.json?ns=te1", "5") // a leaf over both children deletes each
    assertEquals(Seq("d m/b", "d m/c", "w m/b", "w m/c"), summary(take("te1", 4)))
  }

  @Test def eventTypesMatchChangesByBeforeAndAfter(): Unit = {
    import EventTypes._
    // (was empty, is a delete) -> fires
    val cases = Seq((true, false), (false, false), (false, true), (true, true))
    // Evaluates one event type over the four (wasEmpty, toDelete) cases in order: a create, an
    // update, a delete, and a delete of nothing.
    def fires(t: EventType) = cases.map { case (e, d) => t.matchChange(e, d) }
    assertEquals(Seq(true, false, false, false), fires(RefCreate))
    assertEquals(Seq(false, true, false, false), fires(RefUpdate))
    assertEquals(Seq(false, false, true, false), fires(RefDelete))
    assertEquals(Seq(true, true, true, false), fires(RefWrite))
    // The short event names give the same answers as the Ref ones in every case.
    Seq(Create -> RefCreate, Update -> RefUpdate, Delete -> RefDelete, Write -> RefWrite).foreach { case (e, r) => assertEquals(fires(r), fires(e)) }
    // A write below a location may still delete it; only a delete of something that existed counts.
    assertTrue(RefDelete.matchChange(wasEmpty = false, toDelete = false, couldBeCascadedDelete = true))
    assertFalse(RefDelete.matchChange(wasEmpty = true, toDelete = false, couldBeCascadedDelete = true))
  }

  @Test def pathPatternsParseVariablesAndWildcards(): Unit = {
    // parse drops the leading and trailing slashes, and in this kind of pattern a '*' stays part
    // of a literal.
    assertEquals(Value(List(PathPatternLiteral("msgs"), PathPatternVariable("id"))), PathPattern.parse("/msgs/{id}/"))
    assertEquals(Value(List(PathPatternLiteral("a*"))), PathPattern.parse("a*"))
    assertEquals(Error("Duplicate variable id in path pattern"), PathPattern.parse("/{id}/x/{id}"))
    // parseEventarc turns {id} into the wildcard *, {r=a*} into a*, and a bare segment holding one
    // * into a wildcard.
    assertEquals(Value(List(PathPatternWildcard("*"), PathPatternWildcard("a*"), PathPatternWildcard("x*y"))),
      PathPattern.parseEventarc("/{id}/{r=a*}/x*y"))
    assertEquals(Error("Capture group must contain exactly wild card *"), PathPattern.parseEventarc("/a*b*"))
    val w = PathPatternWildcard("ab*ba")
    // A segment matches when it begins with the text before the * and ends with the text after it.
    // "aba" fails because its "ab" and "ba" would overlap, and "abXb" fails because it lacks the
    // "ba" ending.
    assertEquals(Seq(true, true, false, false), Seq("abba", "abXYba", "aba", "abXb").map(w.matchPath))
  }

  @Test def triggersMatchNamespacesAndRegions(): Unit = {
    // Decodes the JSON into a string map and then into a TriggerDefinition, failing the test on an
    // Error.
    def parsed(json: String) = TriggerDefinition.fromMap(JSONEncoder.RAW.parse[Map[String, String]](json).get) match {
      case Value(t) => t
      case other => fail[TriggerDefinition](other.toString)
    }
    val gcfTrigger = parsed(gcf("f", "/m/{id}", "write"))
    // A per-function trigger has no namespace pattern and matches any namespace and region.
    assertTrue(gcfTrigger.matchNamespace("anything", "europe-west1"))
    val e = parsed(eventarc("e", "/m/{id}", "written", "db*"))
    // db* matches db2 but not xdb, and matches only in the region written in the name.
    assertEquals(Seq(true, false, false), Seq(("db2", "us-central1"), ("xdb", "us-central1"), ("db2", "europe-west1")).map((e.matchNamespace _).tupled))
    assertEquals(Error("namespacePattern not expected"),
      TriggerDefinition.fromMap(Map("name" -> gcfTrigger.name, "path" -> "/m", "event" -> s"${legacy}write", "topic" -> gcfTrigger.topicName, "namespacePattern" -> "db")))
    val moved = parsed(gcf("f", "/n", "create"))
    // upsert replaces the member that has the same name (f) and keeps e.
    assertEquals(Set(moved, e), TriggerDefinition.upsert(Set(gcfTrigger, e), moved))
  }
}

object FunctionTriggersTest {
  case class Post(method: String, path: String, headers: Map[String, String], body: String) {
    /**
     * The path is /functions/projects/<ns>/triggers/<id>, so index 0 is the empty string before
     * the first '/'. That puts the namespace at index 3 and the trigger id last; lift gives "" for
     * a shorter path.
     */
    private val parts = path.split('/')
    def ns: String = parts.lift(3).getOrElse("")
    def triggerId: String = parts.last
  }

  /**
   * The stub's handler thread adds to this queue while take reads from it and removes from it.
   */
  val received = new ConcurrentLinkedQueue[Post]()

  /** The functions host: the stand-in keeps every request. */
  lazy val functions: HttpServer =
    // Port 0 lets the system choose a free port, which server reads back.
    FunctionsEmulatorStub.start(0)(r => received.add(Post(r.method, r.uri.getPath, r.headers, r.body)))

  lazy val server: TestServer =
    // Reading functions here starts the stub first, so its port is known when the server's options
    // are built.
    new TestServer("--functions_emulator_host", "localhost", "--functions_emulator_port", functions.getAddress.getPort.toString)

  /** Waits for `count` POSTs for the namespace, then a little longer so that an unexpected extra one shows up too. */
  def take(ns: String, count: Int): Seq[Post] = {
    // Waits at most 15 seconds, checking every 20 ms. Whatever has arrived by then is returned, so
    // a missing POST fails the caller's comparison rather than this method.
    val deadline = System.currentTimeMillis + 15000
    def mine = received.asScala.filter(_.ns == ns).toList
    while (mine.size < count && System.currentTimeMillis < deadline) Thread.sleep(20)
    Thread.sleep(300)
    val got = mine
    // Only the returned POSTs are removed; other namespaces' POSTs stay for their own tests.
    got.foreach(received.remove)
    got
  }
}
