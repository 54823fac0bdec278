package com.firebase.server.stats.replay

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser, JsonToken}
import com.fasterxml.jackson.databind.deser.Deserializers
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.databind.{BeanDescription, DeserializationConfig, JavaType, _}
import com.firebase.core.metadata.WriteSizeLimit
import com.firebase.core.namespace.{Precondition, RealtimeTransactionPrecondition}
import com.firebase.server.rest.RestDataHandler.{IfMatch, IfNoneMatch}
import com.firebase.util.data.{KeyIndex, PathedIndex, Query}

import scala.concurrent.duration.FiniteDuration

/**
  * This object specifies a serializer for Preconditions like IfMatch, IfNoneMatch,
  * and RealtimeTransactionPrecondition. This serializer wraps the 'requestHash'
  * field in an object keyed by the precondition type, which
  * [[PreconditionDeserializer]] reads back.
  */
object PreconditionSerializer extends Serializers.Base {

  private val preconditionClass = classOf[Precondition]

  override def findSerializer(config: SerializationConfig,
                              `type`: JavaType,
                              beanDesc: BeanDescription): JsonSerializer[_] = {
    // Returning null tells Jackson this provider does not handle the type, so other registered
    // serializers are tried.
    if (preconditionClass.isAssignableFrom(`type`.getRawClass)) {
      Serializer
    } else {
      null
    }
  }

  object Serializer extends StdSerializer[Precondition](preconditionClass) {

    private def writeObject(typeName: String, hash: String, gen: JsonGenerator): Unit = {
      // Output shape, e.g. IfMatch("abc") becomes {"ifMatch":"abc"}.
      gen.writeStartObject()
      gen.writeFieldName(typeName)
      gen.writeString(hash)
      gen.writeEndObject()
    }

    override def serialize(value: Precondition,
                           gen: JsonGenerator,
                           provider: SerializerProvider): Unit = {
      value match {
        case IfMatch(hash) => writeObject("ifMatch", hash, gen)
        case IfNoneMatch(hash) => writeObject("ifNoneMatch", hash, gen)
        case RealtimeTransactionPrecondition(hash) => writeObject("realtimeTransaction", hash, gen)
      }
    }
  }
}

/**
  * This object specifies a deserializer for Preconditions like IfMatch, IfNoneMatch,
  * and RealtimeTransactionPrecondition. This deserializer expects instances in a
  * form built by the [[PreconditionSerializer]], which specifies the object
  * having a single field whose value contains the 'requestHash'.
  */
object PreconditionDeserializer extends Deserializers.Base {

  private val preconditionClass = classOf[Precondition]

  override def findBeanDeserializer(`type`: JavaType,
                                    config: DeserializationConfig,
                                    beanDesc: BeanDescription): JsonDeserializer[Precondition] = {
    if (preconditionClass.isAssignableFrom(`type`.getRawClass)) {
      Deserializer
    } else {
      null
    }
  }

  object Deserializer extends StdDeserializer[Precondition](preconditionClass) {

    override def deserialize(p: JsonParser, ctxt: DeserializationContext): Precondition = {
      // Entry is at the wrapper's START_OBJECT, so the next token must be the single field naming
      // the precondition type; reportWrongTokenException raises instead of returning.
      if (p.nextToken() != JsonToken.FIELD_NAME) {
        ctxt.reportWrongTokenException(this,
          p.currentToken(),
          s"Unexpected (${p.currentToken()}, ${p.currentName()}) while deserializing precondition")
      }

      // Moves onto the hash value; currentName still returns the enclosing field name for a value
      // token, which the match below relies on.
      p.nextToken()

      // Any field name other than these three ends in a Scala MatchError rather than a Jackson
      // mapping error.
      val value: Precondition = p.currentName() match {
        case "ifMatch" => IfMatch(p.getValueAsString)
        case "ifNoneMatch" => IfNoneMatch(p.getValueAsString)
        case "realtimeTransaction" => RealtimeTransactionPrecondition(p.getValueAsString)
      }

      // The wrapper must hold exactly one field, as PreconditionSerializer writes it.
      if (p.nextToken() != JsonToken.END_OBJECT) {
        throw new JsonMappingException(p, s"Expected end of object, got: ${p.currentToken()}")
      }

      value
    }
  }
}

/**
  * This object specifies a serializer for [[Query]], which is general given
  * any query 'index' will be a subclass of [[PathedIndex]] or [[KeyIndex]].
  * This serializer attempts to use [[SerializerProvider.defaultSerializeValue( )]]
  * to retain type information of various attributes like the 'limit' field.
  *
  * Objects serialized with this method are typically double-nested, where topmost
  * object has either a 'ki' or 'pi' field; this field maps to an object which
  * encodes the query itself.
  */
object QuerySerializer extends Serializers.Base {

  private val queryClass = classOf[Query[_]]

  override def findSerializer(config: SerializationConfig,
                              `type`: JavaType,
                              beanDesc: BeanDescription): JsonSerializer[_] = {
    if (queryClass.isAssignableFrom(`type`.getRawClass)) {
      Serializer
    } else {
      null
    }
  }

  object Serializer extends StdSerializer[Query[_]](queryClass) {

    override def serialize(value: Query[_],
                           gen: JsonGenerator,
                           provider: SerializerProvider): Unit = {
      // Output shape, e.g. {"ki":{"index":"KeyIndex","limit":...,"timeout":...,"viewFrom":...}};
      // for "pi" the index is a nested object.
      gen.writeStartObject()

      val indexType = value.index match {
        case KeyIndex => "ki"
        case _: PathedIndex => "pi"
      }

      gen.writeFieldName(indexType)

      gen.writeStartObject()

      gen.writeFieldName("index")

      value.index match {
        case KeyIndex => gen.writeString("KeyIndex")
        case pathIndex: PathedIndex => provider.defaultSerializeValue(pathIndex, gen)
      }

      gen.writeFieldName("limit")
      provider.defaultSerializeValue(value.limit, gen)

      gen.writeFieldName("timeout")
      provider.defaultSerializeValue(value.timeout, gen)

      gen.writeFieldName("viewFrom")
      provider.defaultSerializeValue(value.viewFrom, gen)

      gen.writeEndObject()

      gen.writeEndObject()
    }
  }
}

/**
  * This object specifies a deserializer for [[Query]]. A deserializer for
  * [[PathedIndex]] is required, and this deserializer
  * expects instances to come in the form written by the [[QuerySerializer]]:
  * typically double-nested objects with topmost field 'ki' or 'pi', mapping
  * to one object, with field names: 'index', 'limit', 'timeout', and 'viewFrom'.
  */
object QueryDeserializer extends Deserializers.Base {

  private val queryClass = classOf[Query[_]]

  override def findBeanDeserializer(`type`: JavaType,
                                    config: DeserializationConfig,
                                    beanDesc: BeanDescription): JsonDeserializer[Query[_]] = {
    if (queryClass.isAssignableFrom(`type`.getRawClass)) {
      Deserializer
    } else {
      null
    }
  }

  object Deserializer extends StdDeserializer[Query[_]](queryClass) {

    private def readJSONOption[T](p: JsonParser,
                                  ctxt: DeserializationContext,
                                  fieldName: String): Option[T] = {
      val innerToken = p.nextToken()

      // An explicit JSON null yields None, which counts as present for the missing-field check.
      if (innerToken == JsonToken.VALUE_NULL) {
        None
      } else if (innerToken == JsonToken.END_OBJECT || innerToken == JsonToken.NOT_AVAILABLE) {
        ctxt.reportWrongTokenException(
          this,
          p.currentToken(),
          s"$fieldName cannot be unavailable or end of object!")
        None
      } else {
        p.readValueAs(classOf[Option[T]])
      }
    }

    private def deserializeType[T](p: JsonParser,
                                   ctxt: DeserializationContext,
                                   indexType: String): Query[_] = {
      // Null means the field has not been seen yet, while None means it was present as JSON null,
      // so the check after the loop can tell a missing field from an empty one.
      var indexQuery: Query[T] = null

      var limit: Option[Int] = null
      var viewFrom: Option[String] = null
      var timeout: Option[FiniteDuration] = null

      // The loop has an empty body; the match does the work, and the loop stops at the inner
      // object's END_OBJECT. Fields may come in any order.
      while (p.nextToken() match {
        case JsonToken.END_OBJECT => false
        case currentToken =>
          val fieldName = p.getCurrentName

          // Every loop step must start on a field name; values are consumed inside the cases.
          if (p.getCurrentToken != JsonToken.FIELD_NAME) {
            ctxt.reportWrongTokenException(
              this,
              currentToken,
              s"Unexpected ($currentToken, $fieldName) while deserializing Query")
          }

          fieldName match {
            case "index" => indexType match {
              case "ki" =>
                if (p.nextToken != JsonToken.VALUE_STRING) {
                  ctxt.reportWrongTokenException(
                    this,
                    currentToken,
                    "index (KeyIndex) must be an string!")
                }
                // The "KeyIndex" text is read and discarded; its content is not checked.
                p.readValueAs(classOf[String])
                indexQuery = Query(KeyIndex).asInstanceOf[Query[T]]
              case "pi" =>
                if (p.nextToken != JsonToken.START_OBJECT) {
                  ctxt.reportWrongTokenException(
                    this,
                    currentToken,
                    "index (PathIndex) must be an object!")
                }
                // Uses whichever PathedIndex deserializer is registered.
                indexQuery = Query(p.readValueAs(classOf[PathedIndex])).asInstanceOf[Query[T]]
            }
            case "limit" => limit = readJSONOption(p, ctxt, fieldName)
            case "viewFrom" => viewFrom = readJSONOption(p, ctxt, fieldName)
            case "timeout" => timeout = readJSONOption(p, ctxt, fieldName)
          }
          true
        }) {}

      // All four fields are required, even when their value is null.
      if (indexQuery == null || limit == null || viewFrom == null || timeout == null) {
        throw new JsonMappingException(p, "Missing expected fields while deserializing")
      }

      // The copy keeps the index from indexQuery and replaces only these three fields.
      indexQuery.copy(limit = limit, viewFrom = viewFrom, timeout = timeout)
    }

    override def deserialize(p: JsonParser,
                             ctxt: DeserializationContext) = {
      // Entry is at the outer START_OBJECT; its single field must be "ki" or "pi".
      if (p.nextToken() != JsonToken.FIELD_NAME) {
        ctxt.reportWrongTokenException(this,
          p.currentToken(),
          s"Unexpected (${p.currentToken()}, ${p.currentName()}) while deserializing Query")
      }

      // At the inner START_OBJECT, currentName still reports the enclosing field name, which
      // passes "ki" or "pi" as indexType.
      p.nextToken()
      val query = deserializeType(p, ctxt, p.currentName())

      // deserializeType stops at the inner END_OBJECT, so this token must close the outer wrapper.
      if (p.nextToken() != JsonToken.END_OBJECT) {
        throw new JsonMappingException(p, s"Expected end of object, got: ${p.currentToken()}")
      }

      query
    }
  }
}

/**
  * This object specifies a custom serializer for [[WriteSizeLimit]] enums.
  * This serializer writes the enum's 'name'.
  */
object WriteSizeLimitSerializer extends Serializers.Base {

  private val writeSizeLimitClass = classOf[WriteSizeLimit]

  override def findSerializer(config: SerializationConfig,
                              `type`: JavaType,
                              beanDesc: BeanDescription): JsonSerializer[_] = {
    if (writeSizeLimitClass.isAssignableFrom(`type`.getRawClass)) {
      Serializer
    } else {
      null
    }
  }

  object Serializer extends StdSerializer[WriteSizeLimit](writeSizeLimitClass) {
    override def serialize(value: WriteSizeLimit,
                           gen: JsonGenerator,
                           provider: SerializerProvider): Unit = {
      // Writes a bare JSON string, which WriteSizeLimitDeserializer reads back through fromName.
      gen.writeString(value.name)
    }
  }

}

/**
  * This object specifies a custom deserializer for [[WriteSizeLimit]] enums.
  * This deserializer converts string values back to the enums directly.
  */
object WriteSizeLimitDeserializer extends Deserializers.Base {

  private val writeSizeLimitClass = classOf[WriteSizeLimit]

  override def findBeanDeserializer(`type`: JavaType,
                                    config: DeserializationConfig,
                                    beanDesc: BeanDescription): JsonDeserializer[WriteSizeLimit] = {
    if (writeSizeLimitClass.isAssignableFrom(`type`.getRawClass)) {
      Deserializer
    } else {
      null
    }
  }

  object Deserializer extends StdDeserializer[WriteSizeLimit](writeSizeLimitClass) {
    override def deserialize(p: JsonParser,
                             ctxt: DeserializationContext): WriteSizeLimit = {
      // Reads the text of the current token without advancing. A name that fromName does not
      // recognise fails with a JsonMappingException.
      val name = p.getText
      WriteSizeLimit.fromName(name).getOrElse(
        throw new JsonMappingException(p, s"got unexpected WriteSizeLimit: $name"))
    }
  }
}
