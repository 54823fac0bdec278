package com.firebase.util.encoding.json

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * A feature that configures an ObjectMapper for JSON encoding.
 *
 */
trait JSONFeature {
  /**
   * This may change the mapper's shared factory, so call it before creating any writer.
   */
  def addFeature(mapper: ObjectMapper)
}
