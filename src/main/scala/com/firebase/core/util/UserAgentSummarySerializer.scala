/*
 * Writes a summary as a flat JSON object of five strings. Browser, os, platform and version come
 * from the sanitized derived accessors, not the stored case objects, while userAgentString is
 * written verbatim.
 */
package com.firebase.core.util

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.ser.std.StdSerializer

object UserAgentSummarySerializer extends StdSerializer[UserAgentSummary](classOf[UserAgentSummary]) {
  override def serialize(value: UserAgentSummary, gen: JsonGenerator, provider: SerializerProvider) = {
    gen.writeStartObject()
    gen.writeFieldName("browser")
    gen.writeString(value.browser)
    gen.writeFieldName("os")
    gen.writeString(value.os)
    gen.writeFieldName("platform")
    gen.writeString(value.platform)
    gen.writeFieldName("userAgentString")
    gen.writeString(value.userAgentString)
    gen.writeFieldName("version")
    gen.writeString(value.version)
    gen.writeEndObject()
  }
}
