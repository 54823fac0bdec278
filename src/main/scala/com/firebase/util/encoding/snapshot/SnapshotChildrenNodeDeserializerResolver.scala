/*
 * Gives Jackson the snapshot deserializer whenever the requested type is SnapAndDepth or a
 * subclass of it, and declines every other type.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.deser.Deserializers
import com.firebase.util.data.SnapAndDepth

/**
 * Provides the SnapshotChildrenNodeDeserializer for the SnapAndDepth class, regardless of
 * the parameterized type.
 */
object SnapshotChildrenNodeDeserializerResolver extends Deserializers.Base {

  private val SNAP_AND_DEPTH = classOf[SnapAndDepth]

  override def findBeanDeserializer(javaType: JavaType,
                                    config: DeserializationConfig,
                                    beanDesc: BeanDescription): JsonDeserializer[_] = {
    // Returning null tells Jackson this resolver has no deserializer for the type, so its normal
    // lookup continues.
    if (!SNAP_AND_DEPTH.isAssignableFrom(javaType.getRawClass))
      return null;

    return SnapshotChildrenNodeDeserializer;
  }
}
