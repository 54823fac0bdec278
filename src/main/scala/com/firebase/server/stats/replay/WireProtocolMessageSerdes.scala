/*
 * Teaches Jackson to write a CompoundHash as a JSON object holding "hashes" and "posts" arrays,
 * and to read that shape back. Each finder hands out its nested handler only for CompoundHash or a
 * subtype. Reading walks the object's fields up to the closing brace, requires both arrays, then
 * rebuilds the value through CompoundHash's validating constructor.
 */
package com.firebase.server.stats.replay

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser, JsonToken}
import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.deser.Deserializers
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.firebase.util.collections.path.Path
import com.firebase.util.data.CompoundHash

object CompoundHashSerializer extends Serializers.Base() {
  private val compoundHashClass = classOf[CompoundHash]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] =
    // Returning null tells Jackson this finder has no serializer for the type, so other
    // serializers are consulted.
    if (compoundHashClass isAssignableFrom `type`.getRawClass()) Serializer else null

  object Serializer extends StdSerializer[CompoundHash](compoundHashClass) {
    override def serialize(value: CompoundHash, gen: JsonGenerator, provider: SerializerProvider) = {
      gen.writeStartObject()
      gen.writeFieldName("hashes")
      // Element encoding, including each Path, goes to whatever serializers the provider has
      // registered for these values.
      provider.defaultSerializeValue(value.hashes, gen)
      gen.writeFieldName("posts")
      provider.defaultSerializeValue(value.posts, gen)
      gen.writeEndObject()
    }
  }
}

object CompoundHashDeserializer extends Deserializers.Base() {
  private val compoundHashClass = classOf[CompoundHash]

  override def findBeanDeserializer(`type`: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer[CompoundHash] =
    if (compoundHashClass isAssignableFrom `type`.getRawClass()) Deserializer else null

  object Deserializer extends StdDeserializer[CompoundHash](compoundHashClass) {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): CompoundHash = {
      // Null marks a field not yet seen; the check after the loop relies on it.
      var posts: List[Path] = null
      var hashes: List[String] = null

      var finished = false
      while (!finished) {
        // Each pass moves to the next field name or to the closing brace; after readValueAs, the
        // parser sits on the array's END_ARRAY, so this call steps past it.
        val token = p.nextToken()
        if (token == JsonToken.END_OBJECT) {
          finished = true
        } else {
          if (p.currentToken != JsonToken.FIELD_NAME) {
            ctxt.reportWrongTokenException(this, p.currentToken, s"Unexpected (${p.currentToken}, ${p.currentName}) while deserializing data request envelope")
          }
          val name: String = p.currentName
          // A field other than "hashes" or "posts" matches no case and throws scala.MatchError. A
          // repeated field overwrites the earlier value.
          name match {
            case "hashes" => {
              val token = p.nextToken()
              if (token != JsonToken.START_ARRAY) {
                ctxt.reportWrongTokenException(this, p.currentToken, "hashes must be an array!")
              }
              hashes = p.readValueAs(new TypeReference[List[String]] {})
            }
            case "posts" => {
              val token = p.nextToken()
              if (token != JsonToken.START_ARRAY) {
                ctxt.reportWrongTokenException(this, p.currentToken, "posts must be an array!")
              }
              posts = p.readValueAs(new TypeReference[List[Path]] {})
            }
          }
        }
      }

      // For example, {"hashes": ["a"]} ends the loop with posts still null and fails here.
      if (posts == null || hashes == null) {
        throw new JsonMappingException(p, "Missing fields, unable to deserialize CompoundHash")
      }

      // The failure side of the constructor's result becomes a plain Exception carrying its
      // message.
      CompoundHash(posts, hashes).valueOr(failureMessage =>
        // Fail with the validation message included
        throw new Exception(s"failed to construct Compound Hash: ${failureMessage}"))
    }
  }
}
