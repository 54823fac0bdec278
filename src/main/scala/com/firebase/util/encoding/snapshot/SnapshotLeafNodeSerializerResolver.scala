/*
 * Selects the leaf node serializer for any type assignable to SnapshotLeafNode, and returns null
 * for all other types so Jackson looks elsewhere.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind.{SerializationConfig, BeanDescription, JavaType, JsonSerializer}
import com.firebase.util.data.SnapshotLeafNode

object SnapshotLeafNodeSerializerResolver extends Serializers.Base {
  private val LEAF_NODE = classOf[SnapshotLeafNode[_]]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (!LEAF_NODE.isAssignableFrom(`type`.getRawClass)) null
    else SnapshotLeafNodeSerializer
  }
}
