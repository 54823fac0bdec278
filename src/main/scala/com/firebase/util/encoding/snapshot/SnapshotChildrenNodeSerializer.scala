/*
 * Writes a snapshot children node as JSON. When array collapsing is on and the children pass the
 * array test, it writes an array; otherwise it writes an object keyed by child name. Nested
 * children nodes recurse through serialize. String and leaf children go to their own serializers,
 * and the null node becomes JSON null.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.firebase.util.data._
import com.firebase.util.collections.path.Priority

object SnapshotChildrenNodeSerializer extends StdSerializer[SnapshotChildrenNode](classOf[SnapshotChildrenNode]) {
  private def shouldWriteArray(children: SnapshotChildren): Boolean = {
    // The array test depends on renderPriorities: isArray is used when priorities are shown, and
    // isArrayIgnoringPriority is used when they are hidden.
    SnapshotWriter.collapseArrays && (SnapshotWriter.renderPriorities && children.isArray || !SnapshotWriter.renderPriorities && children.isArrayIgnoringPriority)
  }

  def serialize(value: SnapshotChildrenNode, jgen: JsonGenerator, provider: SerializerProvider): Unit = {
    if (shouldWriteArray(value.children)) {
      jgen.writeStartArray()
      var currentIndex = 0
      value.children.foreachAsArray({ (index: Integer, node: DataSnapshotNode) =>
        // Fill missing indices with nulls
        while (currentIndex < index) {
          jgen.writeNull()
          currentIndex += 1
        }
        currentIndex += 1
        node match {
          case childrenNode: SnapshotChildrenNode => serialize(childrenNode, jgen, provider)
          case stringNode: SnapshotStringNode => SnapshotStringNodeSerializer.serialize(stringNode, jgen, provider)
          case leafNode: SnapshotLeafNode[_] => SnapshotLeafNodeSerializer.serialize(leafNode, jgen, provider)
          case SnapshotNullNode => jgen.writeNull()
        }
      })
      jgen.writeEndArray()
    } else {
      jgen.writeStartObject()
      val renderPriorities = SnapshotWriter.renderPriorities
      value.children.foreach2(KeyIndex, { (key: String, node: DataSnapshotNode) =>
        // The priority entry is skipped unless priorities are rendered.
        if (renderPriorities || key != Priority) {
          jgen.writeFieldName(key)
          node match {
            case childrenNode: SnapshotChildrenNode => serialize(childrenNode, jgen, provider)
            case stringNode: SnapshotStringNode => SnapshotStringNodeSerializer.serialize(stringNode, jgen, provider)
            case leafNode: SnapshotLeafNode[_] => SnapshotLeafNodeSerializer.serialize(leafNode, jgen, provider)
            case SnapshotNullNode => jgen.writeNull()
          }
        }
      })
      jgen.writeEndObject()
    }
  }
}
