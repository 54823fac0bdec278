package com.firebase.util.encoding.json

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.core.JsonParser.{Feature => JacksonFeature}

case object AllowComments extends JSONFeature {
  /**
   * This is a parser feature, so it changes reading only and never the encoded output.
   */
  def addFeature(mapper: ObjectMapper): Unit = mapper.getFactory.enable(JacksonFeature.ALLOW_COMMENTS)
}
