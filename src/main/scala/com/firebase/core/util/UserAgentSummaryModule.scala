package com.firebase.core.util

import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.module.scala.JacksonModule

/**
 * This module provides serialization support for UserAgentSummary. To
 * enable it, register the module on the ObjectMapper:
 * <code>
 *   val mapper = new ObjectMapper()
 *   mapper.registerModule(UserAgentSummaryModule)
 * </code>
 */
object UserAgentSummaryModule extends Module with JacksonModule {
  // Adds the resolver so Jackson uses the custom serializer for UserAgentSummary.
  this += { _.addSerializers(UserAgentSummarySerializerResolver) }
}
