/*
 * Reads a Query from a JSON object whose keys are short codes, accepted in any order. The
 * deserialize loop walks the field names one by one. It hands each value to a small getNext helper
 * that moves the parser onto that value and checks its token type. Fields left out keep their
 * defaults: None for the options and true for both inclusive flags. Bound posts are decoded by
 * SnapshotChildrenNodeDeserializer and must not be deferred values.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.core.{JsonParser, JsonToken}
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.firebase.util.data.{SnapAndDepth, SnapshotDeferredValueNode}
import com.firebase.util.encoding.snapshot.SnapshotChildrenNodeDeserializer
import com.firebase.util.validate.InvalidQueryBoundsException

object QueryDeserializer extends StdDeserializer[Query](classOf[Query]) {
  /**
   * These are the wire keys. QuerySerializer writes the same literal strings, so a change here
   * must be made there too.
   */
  private val INDEX : String              = "i"
  private val LIMIT : String              = "l"

  private val VIEW_FROM : String          = "vf"

  private val END_NAME : String           = "en"
  private val END_POST : String           = "ep"
  private val END_IS_INCLUSIVE : String   = "ein"

  private val START_NAME : String         = "sn"
  private val START_POST : String         = "sp"
  private val START_IS_INCLUSIVE : String = "sin"

  /**
   * {@inheritDoc}
   */
  override def deserialize(jp: JsonParser, ctxt: DeserializationContext): Query = {

    // The parser must already sit on the opening brace, because the loop below starts by moving
    // past it.
    if (jp.getCurrentToken != JsonToken.START_OBJECT) {
      throw JsonMappingException.from(ctxt, "Unexpected token: " + jp.getCurrentToken + " while deserializing query")
    }

    // Defaults
    var index: Option[String] = None
    var limit: Option[Int] = None
    var viewFrom: Option[String] = None

    var endName: Option[String] = None
    var endPost: Option[SnapAndDepth] = None
    var endIsInclusive: Boolean = true

    var startName: Option[String] = None
    var startPost: Option[SnapAndDepth] = None
    var startIsInclusive: Boolean = true

    var done = false
    // Each pass reads one key and its value. A key that appears twice keeps its last value, so
    // {"l":5,"l":10} gives limit Some(10).
    while (!done) {
      jp.nextToken() match {
        case JsonToken.END_OBJECT => done = true
        case _ =>
          if (jp.getCurrentToken != JsonToken.FIELD_NAME) {
            ctxt.reportWrongTokenException(this, jp.getCurrentToken,
              "Unexpected token while deserializing an object"
            )
          }
          jp.getCurrentName match {
            case INDEX => index = Some(getNextString(INDEX, jp, ctxt))
            case LIMIT => limit = Some(getNextInt(LIMIT, jp, ctxt))

            case VIEW_FROM => viewFrom = Some(getNextString(VIEW_FROM, jp, ctxt))

            // Unlike index and viewFrom, these keys accept JSON null, which gives None just as an
            // absent key does.
            case END_NAME => endName = getNextOptionalString(END_NAME, jp, ctxt)
            case START_NAME => startName = getNextOptionalString(START_NAME, jp, ctxt)

            case START_POST => startPost = Some(getNextPost(jp, ctxt))

            case START_IS_INCLUSIVE => startIsInclusive = getNextBoolean(START_IS_INCLUSIVE, jp, ctxt)
            case END_IS_INCLUSIVE => endIsInclusive = getNextBoolean(END_IS_INCLUSIVE, jp, ctxt)

            case END_POST => endPost = Some(getNextPost(jp, ctxt))

            case unknown: String =>
              ctxt.reportWrongTokenException(this, jp.getCurrentToken,
                "Unrecognized query field: " + unknown
              )
          }
      }
    }

    // The arguments go in this order: start bound, end bound, limit, viewFrom, index. This is not
    // the order in which the keys are read.
    new Query(
      startPost, startName, startIsInclusive,
      endPost, endName, endIsInclusive,
      limit,
      viewFrom,
      index)
  }

  private def getNextPost(jp: JsonParser, ctxt: DeserializationContext): SnapAndDepth = {
    // Moves from the field name onto the value, so the snapshot deserializer starts at the value
    // itself.
    jp.nextToken()
    val snd = SnapshotChildrenNodeDeserializer.deserialize(jp, ctxt)
    // Deferred values are not allowed as query bounds
    if(snd.snap.isInstanceOf[SnapshotDeferredValueNode]) {
      throw InvalidQueryBoundsException
    }
    snd
  }

  /**
   * An explicit null becomes None. Any other token that is not a string throws a
   * JsonMappingException that names the field.
   */
  private def getNextOptionalString(field: String, jp: JsonParser, ctxt: DeserializationContext): Option[String] = {
    jp.nextToken match {
      case JsonToken.VALUE_NULL => None
      case JsonToken.VALUE_STRING => Some(jp.getValueAsString)
      case token => throw JsonMappingException.from(ctxt, "Unexpected token: " + jp.getCurrentToken + " while deserializing a string (" + field + ")")
    }
  }

  private def getNextString(field: String, jp: JsonParser, ctxt: DeserializationContext): String = {
    if (jp.nextToken != JsonToken.VALUE_STRING) {
      ctxt.reportWrongTokenException(this, jp.getCurrentToken,
        "Unexpected token while deserializing a string (" + field + ")"
      )
    }
    jp.getValueAsString
  }

  /**
   * Only integer tokens pass this check, so a value such as 5.0 is rejected before getIntValue is
   * reached.
   */
  private def getNextInt(field: String, jp: JsonParser, ctxt: DeserializationContext): Int = {
    if (jp.nextToken != JsonToken.VALUE_NUMBER_INT) {
      ctxt.reportWrongTokenException(this, jp.getCurrentToken,
        "Unexpected token while deserializing an int (" + field + ")"
      )
    }
    jp.getIntValue
  }

  private def getNextBoolean(field: String, jp: JsonParser, ctxt: DeserializationContext): Boolean = {
    jp.nextToken match {
      case JsonToken.VALUE_TRUE | JsonToken.VALUE_FALSE => // Pass
      case token => ctxt.reportWrongTokenException(this, token,
          "Unexpected token while deserializing a boolean (" + field + ")"
        )
    }
    jp.getBooleanValue
  }
}
