package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.{BeanDescription, JavaType, JsonSerializer, SerializationConfig, SerializerProvider}
import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.firebase.util.collections.path._
import com.firebase.util.data.SparseSnapshotTree

object SparseSnapshotSerializer extends Serializers.Base {
  private val SPARSE_SNAPSHOT_TREE = classOf[SparseSnapshotTree]

  override def findSerializer(config: SerializationConfig, javaType: JavaType, beanDesc: BeanDescription): JsonSerializer[_] =
    // Null means no match, so other resolvers are tried.
    if (!SPARSE_SNAPSHOT_TREE.isAssignableFrom(javaType.getRawClass)) null
    else Serializer

  /**
   * Writes one object keyed by the path of each snapshot, e.g. {"a/b": 1, "c": null}. A tree that
   * is a single snapshot is written as that snapshot. Null nodes are kept, so deletes show.
   */
  object Serializer extends StdSerializer[SparseSnapshotTree](SPARSE_SNAPSHOT_TREE) {
    override def serialize(value: SparseSnapshotTree, gen: JsonGenerator, provider: SerializerProvider): Unit =
      value.value match {
        case Left(snap) => provider.defaultSerializeValue(snap, gen)
        case Right(_) => serializeChildren(value, gen, provider)
      }

    private def serializeChildren(value: SparseSnapshotTree, gen: JsonGenerator, provider: SerializerProvider): Unit = {
      gen.writeStartObject()
      value.foreach { (path, snap) =>
        gen.writeFieldName(path.toPathString)
        provider.defaultSerializeValue(snap, gen)
      }
      gen.writeEndObject()
    }
  }
}
