/*
 * Serializes a SnapAndDepth as its snapshot alone, so the other fields leave no trace in the JSON.
 * The provider chooses the serializer for the snapshot itself.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.firebase.util.data.SnapAndDepth

object SnapAndDepthSerializer extends StdSerializer[SnapAndDepth](classOf[SnapAndDepth]) {
  override def serialize(value: SnapAndDepth, jgen: JsonGenerator, provider: SerializerProvider): Unit =
    provider.defaultSerializeValue(value.snap, jgen)
}
