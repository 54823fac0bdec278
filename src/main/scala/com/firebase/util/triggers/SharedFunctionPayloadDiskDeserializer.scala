/*
 * Reads a SharedFunctionPayload from a JSON object with eight named fields and checks each value's
 * token type as it goes. findBeanDeserializer gives out the nested Deserializer for
 * SharedFunctionPayload and its subtypes. The Deserializer reads plain strings through readString
 * and hands params, auth and data to the parser's codec. It builds the payload only once the
 * closing brace is reached and every field has been seen.
 */
package com.firebase.util.triggers

import com.fasterxml.jackson.databind.deser.Deserializers

object SharedFunctionPayloadDiskDeserializer extends Deserializers.Base {

  import com.fasterxml.jackson.core.{JsonParser, JsonToken}
  import com.fasterxml.jackson.databind.{BeanDescription, DeserializationConfig, DeserializationContext, JavaType, JsonDeserializer, JsonMappingException}
  import com.fasterxml.jackson.databind.deser.std.StdDeserializer

  private val sharedFunctionPayloadClass = classOf[SharedFunctionPayload]

  override def findBeanDeserializer(`type`: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer[SharedFunctionPayload] =
    if (sharedFunctionPayloadClass.isAssignableFrom(`type`.getRawClass)) {
      Deserializer
    } else {
      null
    }

  private[triggers] object Deserializer extends StdDeserializer[SharedFunctionPayload](sharedFunctionPayloadClass) {

    /**
     * Fields may arrive in any order. All eight are required, and if a field repeats, the last
     * value wins.
     */
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): SharedFunctionPayload = {
      var eventType: String = null
      var params: Map[String, String] = null
      var auth: FunctionAuth = null
      var data: FunctionData = null
      var namespace: String = null
      var path: String = null
      var timestamp: String = null
      var eventId: String = null

      var done = false
      while (!done) {
        p.nextToken() match {
          case JsonToken.END_OBJECT =>
            done = true
          case token =>
            val currentFieldName = p.getCurrentName
            val currentToken = p.getCurrentToken

            // Should *always* get field name first
            if (currentToken != JsonToken.FIELD_NAME) {
              ctxt.reportWrongTokenException(this, currentToken, s"Unexpected ($currentToken, $currentFieldName) while deserializing rendered function payload")
            }

            currentFieldName match {
              case "eventType" =>
                eventType = readString(p)
              case "params" =>
                if (p.nextToken() != JsonToken.START_OBJECT) {
                  ctxt.reportWrongTokenException(this, currentToken, s"function payload params must be a map!")
                }
                // readValueAs needs the parser to have a codec, normally the ObjectMapper doing
                // the read. It consumes the whole map and leaves the parser on its closing brace,
                // so the outer loop's next token is the following field.
                params = p.readValueAs(classOf[Map[String, String]])
              case "auth" =>
                if (p.nextToken() != JsonToken.START_OBJECT) {
                  ctxt.reportWrongTokenException(this, currentToken, s"function payload auth must be a map!")
                }
                val authMap = p.readValueAs(classOf[Map[String, Any]])
                // admin is required and must decode as a Boolean: {"admin": true} gives admin true
                // with variable null, while a missing admin or "admin": "yes" throws.
                val admin: Boolean = authMap.get("admin").filter(_.isInstanceOf[Boolean])
                               .map(_.asInstanceOf[Boolean])
                               .getOrElse(throw new JsonMappingException(p, "Non-boolean for auth admin value"))
                // variable is optional and is kept as whatever type the codec produced, or null
                // when it is absent.
                val variable: Any = authMap.get("variable").orNull
                auth = FunctionAuth(admin = admin, variable = variable)
              case "data" =>
                if (p.nextToken() != JsonToken.START_OBJECT) {
                  ctxt.reportWrongTokenException(this, currentToken, s"function payload data must be a map!")
                }
                // Goes back through the codec, so FunctionData is read by whichever deserializer
                // the mapper has for it, such as FunctionDataDiskDeserializer when that one is
                // registered.
                data = p.readValueAs(classOf[FunctionData])
              case "namespace" =>
                namespace = readString(p)
              case "path" =>
                path = readString(p)
              case "timestamp" =>
                timestamp = readString(p)
              case "eventId" =>
                eventId = readString(p)
              case _ =>
                throw new JsonMappingException(p, s"Unexpected field name '$currentFieldName'")
            }
        }
      }

      val containsAllFields = eventType != null &&
        params != null &&
        auth != null &&
        data != null &&
        namespace != null &&
        path != null &&
        timestamp != null &&
        eventId != null

      if (containsAllFields) {
        // eventType is held as raw text while reading and parsed only here, so an unrecognised
        // event name fails after the whole object has been consumed.
        SharedFunctionPayload(
          EventType.parse(eventType).valueOr(e => throw new JsonMappingException(p, e)),
          params,
          auth,
          data,
          namespace,
          path,
          timestamp,
          eventId
        )
      } else {
        throw new JsonMappingException(p, "Missing expected fields while deserializing")
      }
    }

    /**
     * Advances onto the field's value and accepts only a JSON string, so a number such as
     * "timestamp": 123 throws instead of being converted.
     */
    @inline private[this] def readString(p: JsonParser): String = {
      if (p.nextToken() != JsonToken.VALUE_STRING) {
        throw new JsonMappingException(p, "Expected a string but got a " + p.currentToken())
      }
      p.getValueAsString
    }
  }

}
