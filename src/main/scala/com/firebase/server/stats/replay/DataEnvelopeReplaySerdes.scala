/*
 * Defines custom Jackson serializers and deserializers for replaying data request envelopes and
 * the small values they carry, each paired with a Serializers.Base or Deserializers.Base lookup
 * object. Each lookup method returns its singleton when the requested raw class is the handled
 * class or a subclass, and returns null otherwise so Jackson keeps searching. The envelope is
 * written as three fields inside a type-id wrapper. Reading it back rebuilds the envelope from
 * those fields plus fixed values for the debug target, client info and REST metadata. Roles,
 * protocols and ruleset labels travel as bare strings, and admin auth info travels as an object
 * with short keys that leaves out empty values.
 */
package com.firebase.server.stats.replay

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser, JsonToken}
import com.fasterxml.jackson.databind.deser.Deserializers
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.jsontype.TypeSerializer
import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.databind._
import com.firebase.core.metadata.RulesetLabel
import com.firebase.core.namespace.rules.engine.{NoOpDebugTarget, RulesDebugTarget}
import com.firebase.core.namespace.{DataMessage, DataRequestEnvelope, RestMetadata}
import com.firebase.core.security.{AdminAuthInfo, GCloudRole}
import com.firebase.core.util.ClientInfo
import com.firebase.util.misc.Protocol

import java.net.InetSocketAddress

object DataEnvelopeReplaySerializer extends Serializers.Base {
  private[stats] object Serializer extends StdSerializer[DataRequestEnvelope](DataEnvelopeReplaySerializer.dataEnvelopeClass) {

    override def serializeWithType(value: DataRequestEnvelope, gen: JsonGenerator, provider: SerializerProvider, typeSer: TypeSerializer): Unit = {
      // The type id is written around the plain envelope fields instead of wrapping them in a nested object.
      val typeIdDef = typeSer.writeTypePrefix(gen, typeSer.typeId(value, JsonToken.START_OBJECT))
      // serialize writes no START_OBJECT or END_OBJECT of its own, so the braces come from the
      // type prefix and suffix; the order prefix, fields, suffix is what makes the output one
      // well-formed object.
      serialize(value, gen, provider)
      typeSer.writeTypeSuffix(gen, typeIdDef)
    }

    /**
     * For a non-export envelope the fields come out as
     * "isExportRequest":false,"protocol":<name>,"message":<value>. The message goes through the
     * provider, so whatever serializer is registered for DataMessage produces its value.
     */
    override def serialize(value: DataRequestEnvelope, gen: JsonGenerator, provider: SerializerProvider) {
      gen.writeFieldName("isExportRequest")
      gen.writeBoolean(value.isExportRequest)
      gen.writeFieldName("protocol")
      gen.writeString(value.protocol.name)
      gen.writeFieldName("message")
      provider.defaultSerializeValue(value.message, gen)
    }
  }

  private val dataEnvelopeClass = classOf[DataRequestEnvelope]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    // isAssignableFrom on the raw class means subclasses of DataRequestEnvelope also get this
    // serializer.
    if (dataEnvelopeClass.isAssignableFrom(`type`.getRawClass)) {
      return Serializer
    }
    // Returning null tells Jackson this lookup has nothing for the type, so other registered
    // serializers are tried.
    null
  }

}

object DataEnvelopeReplayDeserializer extends Deserializers.Base {

  object Deserializer extends StdDeserializer[DataRequestEnvelope](DataEnvelopeReplayDeserializer.dataEnvelopeClass) {
    /**
     * The parser must already sit on the first FIELD_NAME, or on END_OBJECT for an empty object; a
     * START_OBJECT here is reported as a wrong token, and reportWrongTokenException throws. The
     * loop ends with the parser left on the closing END_OBJECT.
     */
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): DataRequestEnvelope = {
      var msg: DataMessage = null
      var isExport: Boolean = false
      // These three values are never read from the JSON; every replayed envelope gets the no-op
      // debug target, a ClientInfo on port 9000 with None, and RestMetadata of two empty strings.
      val debugTarget: RulesDebugTarget = NoOpDebugTarget
      val clientInfo: ClientInfo = ClientInfo(new InetSocketAddress(9000), None)
      val restMetadata: RestMetadata = RestMetadata("", "")
      var protocol: Protocol = Protocol.Unspecified
      // Each pass reads one field name, advances onto its value, and then steps past it to the
      // next field at the bottom of the loop. If a field repeats, the last value wins.
      while (p.currentToken != JsonToken.END_OBJECT) {
        val currentFieldName: String = p.getCurrentName
        val currentToken: JsonToken = p.getCurrentToken
        if (currentToken != JsonToken.FIELD_NAME) {
          ctxt.reportWrongTokenException(this, currentToken, "Unexpected ("+currentToken+", " +
            currentFieldName+") while deserializing data request envelope")
        }
        currentFieldName match {
          case "isExportRequest" =>
            p.nextToken()
            if (p.currentToken != JsonToken.VALUE_FALSE && p.currentToken != JsonToken.VALUE_TRUE) {
              ctxt.reportWrongTokenException(this, currentToken, "isExportRequest must be a boolean!")
            }
            isExport = p.getValueAsBoolean
          case "protocol" =>
            p.nextToken()
            if (p.currentToken != JsonToken.VALUE_STRING) {
              ctxt.reportWrongTokenException(this, currentToken, "protocol must be a string!")
            }
            // An unrecognised protocol name becomes Protocol.Unspecified here instead of failing,
            // unlike ProtocolDeserializer, which throws.
            protocol = Protocol.fromString(p.getValueAsString).getOrElse(Protocol.Unspecified)
          case "message" =>
            if (p.nextToken() != JsonToken.START_OBJECT) {
              ctxt.reportWrongTokenException(this, currentToken, "data message must be an object!")
            }
            // readValueAs hands the whole nested object to the DataMessage deserializer, which
            // consumes it up to its END_OBJECT.
            msg = p.readValueAs[DataMessage](classOf[DataMessage])
          case _ =>
            // Any key other than the three written by the serializer aborts the whole envelope.
            throw new JsonMappingException(p, "Unexpected field name '"+currentFieldName+"'")
        }
        p.nextToken()
      }
      // message is the only required field; isExport defaults to false and protocol to
      // Unspecified. For example, {"protocol":"x"} parses both keys and still throws below because
      // msg stays null.
      if (msg != null) {
        return new DataRequestEnvelope(msg, debugTarget, isExport, clientInfo, restMetadata, protocol)
      }
      throw new JsonMappingException(p, "Missing expected fields while deserializing")
    }
  }

  private val dataEnvelopeClass = classOf[DataRequestEnvelope]

  override def findBeanDeserializer(`type`: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer[DataRequestEnvelope] = {
    if (dataEnvelopeClass.isAssignableFrom(`type`.getRawClass)) {
      return Deserializer
    }
    null
  }

}

object AdminAuthInfoSerializer extends Serializers.Base {

  object Serializer extends StdSerializer[AdminAuthInfo](AdminAuthInfoSerializer.adminAuthInfoClass) {
    override def serialize(value: AdminAuthInfo, gen: JsonGenerator, provider: SerializerProvider) = {
      // An AdminAuthInfo with principalEmail "p1" and the other two values empty is written as
      // {"pe":"p1"}.
      gen.writeStartObject()
      writeIfNonEmpty(value.principalEmail, "pe", gen)
      writeIfNonEmpty(value.principalSubject, "ps", gen)
      writeIfNonEmpty(value.authoritySelector, "as", gen)
      gen.writeEndObject()
    }

    /**
     * Empty strings are skipped rather than written as "", which the deserializer undoes by
     * defaulting every field to empty.
     */
    private def writeIfNonEmpty(s: String, key: String, gen: JsonGenerator) {
      if (!s.isEmpty) {
        gen.writeStringField(key, s)
      }
    }
  }

  private val adminAuthInfoClass = classOf[AdminAuthInfo]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (adminAuthInfoClass.isAssignableFrom(`type`.getRawClass)) {
      return Serializer
    }
    null
  }

}

object ProtocolSerializer extends Serializers.Base {

  object Serializer extends StdSerializer[Protocol](ProtocolSerializer.protocolClass) {
    override def serialize(value: Protocol, gen: JsonGenerator, provider: SerializerProvider) {
      gen.writeString(value.name)
    }
  }

  private val protocolClass = classOf[Protocol]

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (protocolClass.isAssignableFrom(`type`.getRawClass)) {
      return Serializer
    }
    null
  }

}

object AdminAuthInfoDeserializer extends Deserializers.Base {

  object Deserializer extends StdDeserializer[AdminAuthInfo](AdminAuthInfoDeserializer.adminAuthInfoClass) {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): AdminAuthInfo = {
      var principalEmail: String = ""
      var principalSubject: String = ""
      var authoritySelector: String = ""

      // This has the same entry rule as the envelope loop: it starts on a FIELD_NAME or END_OBJECT
      // and stops on the closing END_OBJECT. The input {} therefore yields three empty strings.
      while (p.currentToken != JsonToken.END_OBJECT) {
        val currentFieldName: String = p.getCurrentName
        val currentToken: JsonToken = p.getCurrentToken
        if (currentToken != JsonToken.FIELD_NAME) {
          ctxt.reportWrongTokenException(this, currentToken, "Unexpected ("+currentToken+", " +
            currentFieldName+") while deserializing data request envelope")
        }

        currentFieldName match {
          // All three keys share one string check, and the inner match assigns the value; the
          // inner match needs no default because the outer case admits only these three names.
          case "pe" | "as" | "ps" =>
            p.nextToken()
            if (p.currentToken != JsonToken.VALUE_STRING) {
              ctxt.reportWrongTokenException(this, currentToken, " "+currentFieldName+" must be a string!")
            }
            val value = p.getValueAsString()
            currentFieldName match {
              case "pe" =>
                principalEmail = value
              case "as" =>
                authoritySelector = value
              case "ps" =>
                principalSubject = value
            }
          case _ =>
            throw new JsonMappingException(p, "Unexpected field name '"+currentFieldName+"'")
        }
        p.nextToken()
      }
      new AdminAuthInfo(principalEmail, principalSubject, authoritySelector)
    }
  }

  private val adminAuthInfoClass = classOf[AdminAuthInfo]

  override def findBeanDeserializer(`type`: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer[AdminAuthInfo] = {
    if (adminAuthInfoClass.isAssignableFrom(`type`.getRawClass)) {
      return Deserializer
    }
    null
  }

}

object ProtocolDeserializer extends Deserializers.Base {

  object Deserializer extends StdDeserializer[Protocol](ProtocolDeserializer.protocolClass) {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): Protocol = {

      // Unlike the envelope's protocol field, a standalone Protocol must be a string naming a
      // known protocol; any other name throws a mapping exception.
      if (p.currentToken != JsonToken.VALUE_STRING) {
        ctxt.reportWrongTokenException(this, p.currentToken, "Unexpected "+p.currentToken+" while deserializing data request envelope")
      }

      val value = p.getValueAsString

      Protocol.fromString(value) match {
        case Some(protocol) =>
          protocol
        case None =>
          throw new JsonMappingException(p, "Unexpected protocol "+value)
      }
    }
  }

  private val protocolClass = classOf[Protocol]

  override def findBeanDeserializer(`type`: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer[Protocol] = {
    if (protocolClass.isAssignableFrom(`type`.getRawClass)) {
      return Deserializer
    }
    null
  }
}

object GCloudRoleSerializer extends Serializers.Base {

  private val GCloudRoleClass = classOf[GCloudRole]

  object Serializer extends StdSerializer[GCloudRole](GCloudRoleClass) {
    override def serialize(value: GCloudRole, gen: JsonGenerator, provider: SerializerProvider): Unit = {
      // Each role is written as a fixed short string, and GCloudRoleDeserializer uses the same
      // table in reverse, so a change to one must be made in both.
      val strValue = value match {
        case GCloudRole.SuperUser => "gcs"
        case GCloudRole.ReadOnly => "gcr"
        case GCloudRole.WriteOnly => "gcw"
        case GCloudRole.ReadWrite => "gcf"
      }
      gen.writeString(strValue)
    }
  }

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (GCloudRoleClass.isAssignableFrom(`type`.getRawClass)) {
      Serializer
    } else {
      null
    }
  }
}

object GCloudRoleDeserializer extends Deserializers.Base {

  private val GCloudRoleClass = classOf[GCloudRole]

  object Deserializer extends StdDeserializer[GCloudRole](GCloudRoleClass) {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): GCloudRole = {
      // getText reads the current token with no token-type check. Text outside the four codes
      // matches no case and raises scala.MatchError.
      p.getText match {
        case "gcs" => GCloudRole.SuperUser
        case "gcr" => GCloudRole.ReadOnly
        case "gcw" => GCloudRole.WriteOnly
        case "gcf" => GCloudRole.ReadWrite
      }
    }
  }

  override def findBeanDeserializer(`type`: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer[GCloudRole] = {
    if (GCloudRoleClass.isAssignableFrom(`type`.getRawClass)) {
      Deserializer
    } else {
      null
    }
  }
}

object RulesetLabelSerializer extends Serializers.Base {

  private val rulesetLabelClass = classOf[RulesetLabel]

  object Serializer extends StdSerializer[RulesetLabel](rulesetLabelClass) {
    override def serialize(value: RulesetLabel, gen: JsonGenerator, provider: SerializerProvider) {
      // A label is written as its name, and RulesetLabel.parse turns that text back into a label
      // when reading.
      gen.writeString(value.name)
    }
  }

  override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] = {
    if (rulesetLabelClass.isAssignableFrom(`type`.getRawClass)) Serializer else null
  }
}

object RulesetLabelDeserializer extends Deserializers.Base {

  private val rulesetLabelClass = classOf[RulesetLabel]

  object Deserializer extends StdDeserializer[RulesetLabel](rulesetLabelClass) {
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): RulesetLabel = {
      val name = p.getText
      // A name that parse rejects becomes a JsonMappingException carrying the offending text.
      RulesetLabel.parse(name).getOrElse {
        throw new JsonMappingException(p, s"got unexpected WriteSizeLimit: $name")
      }
    }
  }

  override def findBeanDeserializer(`type`: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer[RulesetLabel] = {
    if (rulesetLabelClass.isAssignableFrom(`type`.getRawClass)) Deserializer else null
  }
}
