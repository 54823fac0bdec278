/*
 * Installs JSONPEscapes on the mapper's factory so generated output escapes U+2028 and U+2029.
 */
package com.firebase.util.encoding.json

import com.fasterxml.jackson.databind.ObjectMapper

case object JSONP extends JSONFeature {
  def addFeature(mapper: ObjectMapper): Unit = mapper.getFactory.setCharacterEscapes(new JSONPEscapes)
}
