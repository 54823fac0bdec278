/*
 * Writes a SnapshotLeafNode as JSON, wrapping it together with its priority when
 * SnapshotWriter.renderPriorities is set and the leaf has one. writeLeaf picks the value shape:
 * server-timestamp and increment nodes become objects under the server-value subkey, and any other
 * leaf's value goes through Jackson's default serialization. findSerializer offers Serializer only
 * for types assignable to SnapshotLeafNode.
 */
package com.firebase.server.stats.replay

import com.fasterxml.jackson.core._;
import com.fasterxml.jackson.databind._;
import com.fasterxml.jackson.databind.ser.Serializers;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import com.firebase.util.data._
import com.firebase.util.encoding.snapshot._;
import com.firebase.util.collections.path._

object SnapshotLeafNodeReplaySerializer extends Serializers.Base {
  private val LEAF_NODE = classOf[SnapshotLeafNode[_]]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (!LEAF_NODE.isAssignableFrom(`type`.getRawClass())) {
      return null
    } else {
      return Serializer
    }
  }

  object Serializer extends StdSerializer[SnapshotLeafNode[_]](LEAF_NODE) {
    def serialize(leaf: SnapshotLeafNode[_], jgen: JsonGenerator, provider: SerializerProvider) {
      if (SnapshotWriter.renderPriorities) {
        leaf.priority match {
          case None => writeLeaf(leaf, jgen, provider)
          // With a priority, the output is an object holding the value under VALUE_FIELD, then the
          // priority, serialized as a leaf node, under PRIORITY_FIELD.
          case Some(leafPriority) => {
            jgen.writeStartObject()
            jgen.writeFieldName(SnapshotModule.VALUE_FIELD)
            writeLeaf(leaf, jgen, provider)
            jgen.writeFieldName(SnapshotModule.PRIORITY_FIELD)
            provider.defaultSerializeValue(leafPriority.asLeafNode, jgen)
            jgen.writeEndObject()
          }
        }
      } else {
        // No VALUE/PRIORITY wrapper is written here, but the timestamp and increment writers still
        // emit their own Priority field.
        writeLeaf(leaf, jgen, provider)
      }
    }

    private def writeLeaf(leaf: SnapshotLeafNode[_], jgen: JsonGenerator, provider: SerializerProvider) = leaf match {
      case s: SnapshotServerTimestampValueNode => serializeSnapshotServerTimestamp(s, jgen, provider)
      case s: SnapshotIncrementValueNode => serializeSnapshotIncrementNode(s, jgen, provider)
      // Any other leaf writes its raw value with the provider's default serializer for that
      // value's runtime type.
      case default => provider.defaultSerializeValue(leaf.value, jgen)
    }

    /**
     * Produces an object whose server-value subkey holds a nested object mapping INCREMENT to the
     * delta, followed by a Priority field. The delta is written as a long or a double according to
     * the node's subtype.
     */
    private def serializeSnapshotIncrementNode(value: SnapshotIncrementValueNode, gen: JsonGenerator, provider: SerializerProvider) {
      gen.writeStartObject()
      gen.writeFieldName(com.firebase.util.data.ServerValues.NAME_SUBKEY_SERVERVALUE)
      gen.writeStartObject()
      gen.writeFieldName(com.firebase.util.data.ServerValues.INCREMENT)
      value match {
        case l: SnapshotIncrementLongNode => gen.writeNumber(l.delta)
        case d: SnapshotIncrementDoubleNode => gen.writeNumber(d.delta)
      }
      gen.writeEndObject()
      gen.writeFieldName(Priority)
      provider.defaultSerializeValue(value.priority, gen)
      gen.writeEndObject()
    }

    /**
     * Same layout as the increment writer, except the server-value subkey maps straight to the
     * TIMESTAMP string rather than a nested object. The Priority field is written whatever
     * renderPriorities says.
     */
    def serializeSnapshotServerTimestamp(value: SnapshotServerTimestampValueNode, gen: JsonGenerator, provider: SerializerProvider) {
      gen.writeStartObject()
      gen.writeFieldName(com.firebase.util.data.ServerValues.NAME_SUBKEY_SERVERVALUE)
      gen.writeString(com.firebase.util.data.ServerValues.TIMESTAMP)
      gen.writeFieldName(Priority)
      provider.defaultSerializeValue(value.priority, gen)
      gen.writeEndObject()
    }
  }
}
