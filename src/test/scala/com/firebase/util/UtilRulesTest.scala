/*
 * Checks three utility rules with JUnit: path strings parse into segment lists or an error, child
 * keys sort integers numerically ahead of other keys, and a snapshot parsed from JSON renders
 * differently under export and REST features.
 */
package com.firebase.util

import com.firebase.util.collections.path.Path
import com.firebase.util.data.{SnapAndDepth, keyOrdering}
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.encoding.snapshot.SnapshotWriter
import com.firebase.util.result.{Error, Value}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class UtilRulesTest {

  @Test def pathParsingDropsEmptySegmentsAndRejectsBadKeys(): Unit = {
    assertEquals(Value(List("a", "b")), Path("/a//b/"))
    assertEquals(Value(List("a", ".priority")), Path("/a/.priority"))
    Seq("/a.b", "/a#", "/a$b/c", "/a[0]", "/.priority/a").foreach { bad =>
      assertEquals(Error("Invalid token in path"), Path(bad), bad)
    }
  }

  @Test def integerKeysSortNumericallyBeforeOtherKeys(): Unit = {
    // "10" follows "2" as a number, not as text, and "A" comes before "a".
    assertEquals(List("2", "10", "A", "a", "b"), List("b", "10", "a", "A", "2").sorted(keyOrdering))
  }

  @Test def snapshotJsonRoundTripSortsChildrenAndKeepsPriorities(): Unit = {
    val parsed = JSONEncoder.RAW.parse[SnapAndDepth]("""{"b":{".value":2,".priority":1},"a":"x","n":null}""").get.snap
    val export = JSONEncoder(snapshotFeatures = SnapshotWriter.REST_EXPORT_FEATURES).render(parsed).get
    // The null child "n" is gone and the priority renders as 1.0.
    assertEquals("""{"a":"x","b":{".value":2,".priority":1.0}}""", export)
    // REST features drop the priority, so "b" becomes its bare value.
    assertEquals("""{"a":"x","b":2}""", JSONEncoder(snapshotFeatures = SnapshotWriter.REST_FEATURES).render(parsed).get)
  }
}
