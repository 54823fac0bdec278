package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.core.{JsonParser, JsonToken}
import com.fasterxml.jackson.databind.{BeanDescription, DeserializationConfig, DeserializationContext, JavaType, JsonDeserializer, JsonMappingException}
import com.fasterxml.jackson.databind.deser.Deserializers
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.firebase.util.collections.path._
import com.firebase.util.data.SparseSnapshotTree

object SparseSnapshotDeserializer extends Deserializers.Base {
  private val SPARSE_SNAPSHOT_TREE = classOf[SparseSnapshotTree]

  override def findBeanDeserializer(javaType: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer[_] =
    // Null means no match, so other resolvers are tried.
    if (!SPARSE_SNAPSHOT_TREE.isAssignableFrom(javaType.getRawClass)) null
    else Deserializer

  /**
   * Reads the form SparseSnapshotSerializer writes: one object of path keys, each holding a
   * snapshot. Entries are set in the order they appear.
   */
  object Deserializer extends StdDeserializer[SparseSnapshotTree](SPARSE_SNAPSHOT_TREE) {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): SparseSnapshotTree = {
      if (p.getCurrentToken != JsonToken.START_OBJECT) {
        throw new JsonMappingException(p, "Sparse snapshot trees must be objects, found: " + p.getCurrentToken)
      }
      var tree = SparseSnapshotTree.empty
      while (p.nextToken() != JsonToken.END_OBJECT) {
        val path = Path(p.getCurrentName).valueOr { errorMsg =>
          throw JsonMappingException.from(ctxt, s"Invalid path for sparse snapshot tree: $errorMsg")
        }
        p.nextToken()
        tree = tree.set(path, SnapshotChildrenNodeDeserializer.deserialize(p, ctxt).snap)
      }
      tree
    }
  }
}
