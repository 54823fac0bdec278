/*
 * Lets Jackson turn a map key string into a path by parsing it with Path; a parse error becomes a
 * JsonMappingException carrying the parser's message.
 */
package com.firebase.util.encoding.snapshot

import com.fasterxml.jackson.databind.{JsonMappingException, KeyDeserializer, DeserializationContext}
import com.firebase.util.result

object PathKeyDeserializer extends KeyDeserializer {
  override def deserializeKey(key: String, ctxt: DeserializationContext) = {
    com.firebase.util.collections.path.Path(key) match {
      case result.Value(p) => p
      case result.Error(s) => throw JsonMappingException.from(ctxt, s)
    }
  }
}
