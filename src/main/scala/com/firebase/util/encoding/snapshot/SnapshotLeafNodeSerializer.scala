/*
 * Writes a snapshot leaf node's value through Jackson's default serialization. When priorities are
 * rendered and the leaf has one, the value is wrapped in an object holding the value and priority
 * fields, and the priority is serialized as a leaf node.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.firebase.util.data._

object SnapshotLeafNodeSerializer extends StdSerializer[SnapshotLeafNode[_]](classOf[SnapshotLeafNode[_]]) {
  import SnapshotModule._

  def serialize(leaf: SnapshotLeafNode[_], jgen: JsonGenerator, provider: SerializerProvider): Unit = {
    if (SnapshotWriter.renderPriorities) {
      leaf.priority match {
        // A leaf without a priority is written as its bare value, the same as when priorities are
        // hidden.
        case None => provider.defaultSerializeValue(leaf.value, jgen)
        case Some(pri) =>
          jgen.writeStartObject()
          jgen.writeFieldName(VALUE_FIELD)
          provider.defaultSerializeValue(leaf.value, jgen)
          jgen.writeFieldName(PRIORITY_FIELD)
          provider.defaultSerializeValue(pri.asLeafNode, jgen)
          jgen.writeEndObject()
      }
    } else {
      provider.defaultSerializeValue(leaf.value, jgen)
    }
  }
}
