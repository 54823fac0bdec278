/*
 * Converts ClientManagementMessage values to and from a compact one-field JSON object for Jackson,
 * through the Serializers and Deserializers lookup hooks. A NewClient becomes {"nc": <boolean>}
 * carrying only its second field, and CloseClient becomes {"cc": null}. Each lookup hands back one
 * shared serializer or deserializer object for the message type and its subtypes. Reading walks
 * tokens up to the closing brace, and a NewClient read back has null as its first field.
 */
package com.firebase.server.stats.replay

import java.io.IOException

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser, JsonToken}
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.deser.Deserializers
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.firebase.core.namespace.{ClientManagementMessage, CloseClient, NewClient}

object ClientManagementMessageSerializer extends Serializers.Base {

  private val clientManagementMessageClass = classOf[ClientManagementMessage]

  override def findSerializer(config: SerializationConfig,
                              `type`: JavaType,
                              beanDesc: BeanDescription): JsonSerializer[_] = {
    // isAssignableFrom matches the message type and any subtype, such as NewClient or the
    // CloseClient object; returning null lets Jackson keep looking elsewhere.
    if (clientManagementMessageClass.isAssignableFrom(`type`.getRawClass)) {
      Serializer
    } else null

  }

  object Serializer extends StdSerializer[ClientManagementMessage](clientManagementMessageClass) {
    @throws(classOf[IOException])
    override def serialize(value: ClientManagementMessage, gen: JsonGenerator, provider: SerializerProvider): Unit = {

      gen.writeStartObject()
      value match {
        // For example, NewClient(x, true, y) is written as {"nc":true}.
        case NewClient(_, forgeReferrer, _) => gen.writeBooleanField("nc", forgeReferrer)
        case CloseClient                    => gen.writeNullField("cc")
      }
      gen.writeEndObject()
    }
  }

}

object ClientManagementMessageDeserializer extends Deserializers.Base {
  private val clientManagementMessageClass = classOf[ClientManagementMessage]

  override def findBeanDeserializer(`type`: JavaType,
                                    config: DeserializationConfig,
                                    beanDesc: BeanDescription): JsonDeserializer[ClientManagementMessage] = {
    if (clientManagementMessageClass.isAssignableFrom(`type`.getRawClass)) {
      ClientManagementMessageDeserializer.Deserializer
    } else null
  }

  object Deserializer extends StdDeserializer[ClientManagementMessage](clientManagementMessageClass) {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): ClientManagementMessage = {
      // msg stays null until a recognized field is read; if the object holds several, the last one
      // decides the result.
      var msg: ClientManagementMessage = null
      var done = false
      while (!done) {
        // The loop advances before it looks, so the first step moves from the opening brace onto
        // the first field name.
        val token = p.nextToken()
        if (token == JsonToken.END_OBJECT) {
          done = true
        } else {
          if (p.currentToken() == JsonToken.FIELD_NAME) {
            p.currentName match {
              case "nc" =>
                p.nextToken()
                // Only a literal true or false is accepted here, because reportWrongTokenException
                // throws before getValueAsBoolean can coerce another token.
                if (p.currentToken != JsonToken.VALUE_TRUE && p.currentToken() != JsonToken.VALUE_FALSE) {
                  ctxt.reportWrongTokenException(this, p.currentToken(), "NewClient must be an boolean!")
                }
                msg = NewClient(null, p.getValueAsBoolean)
              case "cc" =>
                val token = p.nextToken()
                // Only a JSON null value is accepted, so {"cc": null} passes and {"cc": 1} is
                // rejected.
                if (token != JsonToken.VALUE_NULL) {
                  ctxt.reportWrongTokenException(this, p.currentToken(), "CloseClient must be null field!")
                }
                msg = CloseClient
            }
          }
          else {
            ctxt.reportWrongTokenException(this,
                                           p.currentToken(),
                                           s"Unexpected (${p.currentToken}, ${p.currentName}) while deserializing data request envelope")
          }
        }
      }
      // An empty object {} leaves msg null and ends up here.
      if (msg == null) {
        throw new JsonMappingException(p, "Unable to deserialize ClientManagementMessage")
      } else msg
    }
  }
}
