/*
 * Hooks the hand-written serializer into Jackson's serializer lookup, so any mapper with the
 * module installed writes summaries through it.
 */
package com.firebase.core.util

import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.ser.Serializers

/**
 * Provides UserAgentSummarySerializer for UserAgentSummary and its subtypes.
 */
object UserAgentSummarySerializerResolver extends Serializers.Base {
  private val UAS = classOf[UserAgentSummary]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    // Returning null tells Jackson this resolver has no serializer for the type, so its other
    // serializers are tried.
    if (UAS.isAssignableFrom(`type`.getRawClass)) {
      UserAgentSummarySerializer
    } else null
  }
}
