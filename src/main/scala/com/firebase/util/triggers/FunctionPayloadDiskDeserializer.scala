/*
 * Rebuilds a FunctionPayload from the JSON object written by FunctionPayloadDiskSerializer by
 * walking the parser token by token. findBeanDeserializer gives Jackson the nested Deserializer
 * for FunctionPayload and its subtypes, and returns null for other types so Jackson looks
 * elsewhere. Deserializer reads fields in any order until the closing END_OBJECT. It hands
 * requestInfo to Jackson's readValueAs and the nested payload to
 * SharedFunctionPayloadDiskDeserializer.Deserializer.
 */
package com.firebase.util.triggers

import com.fasterxml.jackson.core.{JsonParser, JsonToken}
import com.fasterxml.jackson.databind.{BeanDescription, _}
import com.fasterxml.jackson.databind.deser.Deserializers.Base
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

/**
  * Deserializer for [[FunctionPayload]] used for on-disk persistence. See the serializer for more
  * information.
  *
  * @see [[FunctionPayloadDiskSerializer]] for the opposite direction
  * @see [[com.firebase.util.triggers.FunctionDiskPersistenceModule]] for usage
  */
object FunctionPayloadDiskDeserializer extends Base {
  override def findBeanDeserializer(javaType: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer[_] = {
    if (classOf[FunctionPayload].isAssignableFrom(javaType.getRawClass)) {
      Deserializer
    } else {
      null
    }
  }

  /**
   * Advances exactly one token, so a JSON null, number or object in place of a string fails
   * instead of being coerced.
   */
  private def readString(p: JsonParser): String = {
    if (p.nextToken() != JsonToken.VALUE_STRING) {
      throw new JsonMappingException(p, s"Expected a string but got a ${p.currentToken}")
    }
    p.getValueAsString
  }

  object Deserializer extends StdDeserializer[FunctionPayload](classOf[FunctionPayload]) {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): FunctionPayload = {
      var projectNumber: String = null
      var namespace: String = null
      var topicName: String = null
      var requestInfo: FunctionRequestInfo = null
      var payload: SharedFunctionPayload = null

      var done = false
      // Each field branch consumes its own value, so the next pass lands on the following field
      // name or on END_OBJECT.
      while (!done) {
        p.nextToken() match {
          case JsonToken.END_OBJECT => done = true
          case _ =>
            (p.getCurrentName, p.getCurrentToken) match {
              case (currentFieldName, JsonToken.FIELD_NAME) =>
                currentFieldName match {
                  case "projectNumber" => projectNumber = readString(p)
                  case "namespace"     => namespace = readString(p)
                  case "topicName"     => topicName = readString(p)
                  case "requestInfo" =>
                    if (p.nextToken() != JsonToken.START_OBJECT) {
                      throw new JsonMappingException(p, s"Unexpected token for requestInfo ${p.currentToken}")
                    }
                    requestInfo = p.readValueAs(classOf[FunctionRequestInfo])
                  case "payload" =>
                    if (p.nextToken() != JsonToken.START_OBJECT) {
                      throw new JsonMappingException(p, s"Unexpected token for payload ${p.currentToken}")
                    }
                    // The parser is handed over while it sits on the nested object's START_OBJECT
                    // token.
                    payload = SharedFunctionPayloadDiskDeserializer.Deserializer.deserialize(p, ctxt)
                  case fieldName =>
                    // Unknown fields fail the read instead of being skipped.
                    throw new JsonMappingException(p, s"Unexpected field name '$fieldName'")
                }
              case (currentFieldName, token) =>
                throw new JsonMappingException(p, s"Unexpected ($token, $currentFieldName) while deserializing function payload")
            }
        }
      }
      // projectNumber and namespace are not checked, so an object lacking them still yields a
      // FunctionPayload with null in those fields.
      val containsAllFields = topicName != null && requestInfo != null && payload != null
      if (containsAllFields) FunctionPayload(projectNumber, namespace, topicName, requestInfo, payload)
      else throw new JsonMappingException(p, "Missing expected fields while deserializing!")
    }
  }
}
