/*
 * Routes Jackson serialization of any DataSnapshotNode to a writer chosen by the node's runtime
 * kind. findSerializer returns the nested Serializer for types assignable to DataSnapshotNode, and
 * null otherwise so Jackson keeps searching its other serializers. Serializer then hands children
 * nodes and leaf nodes to the replay serializers for those kinds.
 */
package com.firebase.server.stats.replay

import com.fasterxml.jackson.core._;
import com.fasterxml.jackson.databind._;
import com.fasterxml.jackson.databind.ser.Serializers;
import com.fasterxml.jackson.databind.ser.std.NullSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import com.firebase.util.data._

object DataSnapshotNodeSerializer extends Serializers.Base {
  private val dataSnapshotNodeClass = classOf[DataSnapshotNode]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (dataSnapshotNodeClass.isAssignableFrom(`type`.getRawClass())) {
      return Serializer
    } else {
      return null
    }
  }

  object Serializer extends StdSerializer[DataSnapshotNode](dataSnapshotNodeClass) {
      override def serialize(value: DataSnapshotNode, gen: JsonGenerator, provider: SerializerProvider) {
        // Each shape is delegated rather than written here, so array, object and priority handling
        // lives in the per-kind serializers.
        value match {
          case v: SnapshotChildrenNode => SnapshotChildrenNodeReplaySerializer.Serializer.serialize(v, gen, provider)
          // The null node becomes a plain JSON null through Jackson's stock NullSerializer.
          case SnapshotNullNode => NullSerializer.instance.serialize(SnapshotNullNode, gen, provider)
          case v: SnapshotLeafNode[_] => SnapshotLeafNodeReplaySerializer.Serializer.serialize(v, gen, provider)
        }
      }
  }
}
