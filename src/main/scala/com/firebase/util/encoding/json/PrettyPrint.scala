/*
 * Turns on indented output; JSON also checks for this object to pass pretty printing on to the
 * snapshot writer.
 */
package com.firebase.util.encoding.json

import com.fasterxml.jackson.databind.{SerializationFeature, ObjectMapper}

case object PrettyPrint extends JSONFeature {
  def addFeature(mapper: ObjectMapper): Unit = mapper.configure(SerializationFeature.INDENT_OUTPUT, true)
}
