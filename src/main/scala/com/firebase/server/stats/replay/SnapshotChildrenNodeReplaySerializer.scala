/*
 * Writes a SnapshotChildrenNode as a JSON array or a JSON object, depending on global
 * SnapshotWriter flags and whether the children look array-like. findSerializer offers Serializer
 * only for types assignable to SnapshotChildrenNode. serialize recurses into nested children nodes
 * itself, passes string and other leaf nodes to their serializers, and writes the null node
 * directly as null.
 */
package com.firebase.server.stats.replay

import com.fasterxml.jackson.core._;
import com.fasterxml.jackson.databind._;
import com.fasterxml.jackson.databind.ser.Serializers;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import com.firebase.util.data._
import com.firebase.util.encoding.snapshot._;
import com.firebase.util.collections.path._

object SnapshotChildrenNodeReplaySerializer extends Serializers.Base {
  private val SNAPSHOT_CHILDREN_NODE = classOf[SnapshotChildrenNode]

  override def findSerializer(config: SerializationConfig, javaType: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (!SNAPSHOT_CHILDREN_NODE.isAssignableFrom(javaType.getRawClass())) {
      return null
    } else {
      return Serializer
    }
  }

  object Serializer extends StdSerializer[SnapshotChildrenNode](classOf[SnapshotChildrenNode]) {
    /**
     * An array is chosen only when collapseArrays is on; with priorities rendered the children
     * must pass isArray, otherwise isArrayIgnoringPriority.
     */
    private def shouldWriteArray(children: SnapshotChildren): Boolean = SnapshotWriter.collapseArrays && (SnapshotWriter.renderPriorities && children.isArray || !SnapshotWriter.renderPriorities && children.isArrayIgnoringPriority)

    override def serialize(value: SnapshotChildrenNode, jgen: JsonGenerator, provider: SerializerProvider) {
      if (shouldWriteArray(value.children)) {
        jgen.writeStartArray()
        // currentIndex is the next array slot still to be written, so gaps between reported
        // indices become nulls. Example: children at 0 and 3 give [a, null, null, b], since after
        // a the loop writes nulls for slots 1 and 2 before b.
        var currentIndex: Int = 0
        value.children.foreachAsArray((idx: Integer, child: DataSnapshotNode) => {
          // Pad missing indices with nulls
          while (currentIndex < idx) {
            jgen.writeNull()
            currentIndex = currentIndex + 1
          }
          // Counts the slot the current child is about to fill, so the next padding loop starts
          // after it.
          currentIndex = currentIndex + 1
          child match {
            case v: SnapshotChildrenNode => serialize(v, jgen, provider)
            // String nodes go to SnapshotStringNodeSerializer ahead of the generic leaf case.
            case s: SnapshotStringNode => SnapshotStringNodeSerializer.serialize(s, jgen, provider)
            case l: SnapshotLeafNode[_] => SnapshotLeafNodeReplaySerializer.Serializer.serialize(l, jgen, provider)
            case SnapshotNullNode => jgen.writeNull()
          }
        })
        jgen.writeEndArray()
      } else {
        jgen.writeStartObject()
        // The flag is read once, before iterating, and the same value decides every child.
        val renderPriorities = SnapshotWriter.renderPriorities
        value.children.foreach2(KeyIndex, (key: String, child: DataSnapshotNode) => {
          // With priorities off, the child under the Priority key is skipped, so the object holds
          // only ordinary children.
          if (renderPriorities || key != Priority) {
            jgen.writeFieldName(key)
            child match {
              case v: SnapshotChildrenNode => serialize(v, jgen, provider)
              case s: SnapshotStringNode => SnapshotStringNodeSerializer.serialize(s, jgen, provider)
              case l: SnapshotLeafNode[_] => SnapshotLeafNodeReplaySerializer.Serializer.serialize(l, jgen, provider)
              case SnapshotNullNode => jgen.writeNull()
            }
          }
        })
        jgen.writeEndObject()
      }
    }
  }
}
