/*
 * Writes a snapshot string node as a JSON string, with its value held as UTF-8 bytes. When
 * priorities are rendered and the node has one, the string is wrapped in an object with value and
 * priority fields.
 */
package com.firebase.util.encoding.snapshot

import java.nio.charset.StandardCharsets
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.json.UTF8JsonGenerator
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.firebase.util.data.SnapshotStringNode

object SnapshotStringNodeSerializer extends StdSerializer[SnapshotStringNode](classOf[SnapshotStringNode]) {
  import SnapshotModule._

  def serialize(leaf: SnapshotStringNode, jgen: JsonGenerator, provider: SerializerProvider): Unit = {
    if (SnapshotWriter.renderPriorities) {
      leaf.priority match {
        case None => writeString(leaf, jgen)
        case Some(pri) =>
          jgen.writeStartObject()
          jgen.writeFieldName(VALUE_FIELD)
          writeString(leaf, jgen)
          jgen.writeFieldName(PRIORITY_FIELD)
          provider.defaultSerializeValue(pri.asLeafNode, jgen)
          jgen.writeEndObject()
      }
    } else {
      writeString(leaf, jgen)
    }
  }

  /**
   * A UTF8JsonGenerator receives the raw bytes directly, which avoids building a String. Any other
   * generator gets the bytes decoded as UTF-8 first.
   */
  def writeString(leaf: SnapshotStringNode, jgen: JsonGenerator): Unit = {
    jgen match {
      case utf8: UTF8JsonGenerator =>
        val bytes = leaf.value
        utf8.writeUTF8String(bytes, 0, bytes.length)
      case _ => jgen.writeString(new String(leaf.value, StandardCharsets.UTF_8))
    }
  }
}
