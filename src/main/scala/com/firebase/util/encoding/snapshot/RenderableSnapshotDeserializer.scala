/*
 * Turns JSON into a RenderableSnapshot by handing parsing to SnapshotChildrenNodeDeserializer and
 * wrapping the resulting snapshot for a put.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.{ DeserializationContext }
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.firebase.util.data.{ RenderableSnapshot, SnapAndDepth }

// Reads a snapshot and wraps it as a put renderable
object RenderableSnapshotDeserializer extends StdDeserializer[RenderableSnapshot](classOf[RenderableSnapshot]) {
  def deserialize(jp: JsonParser, context: DeserializationContext): RenderableSnapshot = {
    // Only the snapshot is kept, and the other two parts of the SnapAndDepth result are dropped.
    val SnapAndDepth(snap, _, _) = SnapshotChildrenNodeDeserializer.deserialize(jp, context)
    RenderableSnapshot.forPut(snap)
  }
}
