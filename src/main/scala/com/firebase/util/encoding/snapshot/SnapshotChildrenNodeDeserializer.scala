package com.firebase.util.encoding.snapshot

import java.nio.charset.StandardCharsets

import com.fasterxml.jackson.core.{JsonParseException, JsonParser, JsonToken}
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.firebase.util.data._
import com.firebase.util.collections.path.Priority
import com.firebase.util.data.SnapshotLeafNode.{BooleanLeaf, ByteArrayLeaf, DoubleLeaf, LongLeaf}
import com.firebase.util.encoding.Utf8
import com.firebase.util.protocol.InvalidKeyException
import com.firebase.util.validate.{ErrorStrings, MaximumDepthSizeException, MaximumPathLengthException, ValidateKey, ValidateLimits, ValidationException}

/**
 * Parses SnapshotChildrenNode's from the Json stream.
 * The underlying stream should contain ONLY the value of the SnapshotChildrenNode
 */
object SnapshotChildrenNodeDeserializer extends StdDeserializer[SnapAndDepth](classOf[SnapAndDepth]) {

  override def deserialize(jp: JsonParser, ctxt: DeserializationContext): SnapAndDepth = {
    // The limits below are checked against the depth and bytes already used by the enclosing path,
    // not just against this value.
    val (pathDepth, pathLength) = SnapshotReader.pathState.value //retrieve path state
    depthAwareDeserialize(pathDepth, pathLength, jp, ctxt)
  }

  /**
   * Jackson returns this for a JSON null instead of calling deserialize. It has zero depth and
   * zero bytes, the same as a nested null.
   */
  override def getNullValue(): SnapAndDepth = {
    return SnapAndDepth(SnapshotNullNode, 0, 0)
  }

  private def depthAwareDeserialize(depth: Int, pathBytes: Int, jp: JsonParser, ctxt: DeserializationContext): SnapAndDepth = {
    // Both limits are checked before the token is read, so a path that is too deep fails even when
    // its value is null or a scalar.
    if (depth > ValidateLimits.MAX_PATH_DEPTH) {
      throw new MaximumDepthSizeException(ErrorStrings.ERROR_MSG_PATH_DEPTH_EXCEEDS_MAXIMUM)
    }
    if (pathBytes > ValidateLimits.MAX_PATH_LENGTH_BYTES) {
      throw new MaximumPathLengthException(ErrorStrings.ERROR_MSG_PATH_LENGTH_EXCEEDS_MAXIMUM)
    }

    val initialToken = jp.getCurrentToken
    return initialToken match {
      case JsonToken.START_OBJECT => {
        var priority: Option[PriorityLeaf] = None
        var leaf: Option[SnapshotLeafNode[_]] = None
        var count = 0
        var maxChildPathBytes = 0
        var maxChildDepth = 0
        var maxSegmentLength = 0
        val builder = new SnapshotChildrenParsingBuilder

        // Each branch must leave the parser on the last token of its field's value, or the next
        // nextToken lands mid-value.
        while(jp.nextToken != JsonToken.END_OBJECT) {
          if (jp.getCurrentToken != JsonToken.FIELD_NAME) {
            throw new JsonMappingException(jp, "Unexpected token: " +
              jp.getCurrentToken + " while deserializing an object")
          }
          (jp.getCurrentName) match {
            // TODO: Should we ensure only to include a priority node if it's a valid priority (string, # or deferred value), or does that not matter?
            case key if key == Priority => {
              priority = deserializePriority(jp.nextToken(), jp)
              leaf = leaf.map(_.setPriority(priority)) //If there was a .value before the .priority, we need to reset the priority
              priority.foreach(pri => {
                builder += (key, pri.asLeafNode)
              })
              // The .priority key counts toward the longest segment even though it is not a real
              // child.
              maxSegmentLength = Math.max(maxSegmentLength, Utf8.encodedLength(key))
            }
            case ".value" => {
              if (count > 0) {
                throw new JsonMappingException(jp, "Encountered .value mixed other keys")
              }
              // TODO: Are we ok with just overriding a previous value if we see multiple .values?
              leaf = Some(deserializeLeaf(jp.nextToken(), jp, priority))
            }
            // A bare .sv makes this whole object a server value, carrying any priority seen so
            // far.
            case ".sv" => {
              if (count > 0) {
                throw new JsonMappingException(jp, "Encountered .sv mixed other keys")
              }
              leaf = Some(deserializeServerValue(jp, priority))
            }
            case key => {
              if (ValidateKey.isNotValidToken(key)) {
                throw new InvalidKeyException(jp.getTokenLocation.getLineNr, jp.getTokenLocation.getColumnNr)
              }
              if (leaf.isDefined) {
                throw new JsonMappingException(jp, "Encountered .value mixed other keys")
              }

              //Increase the path state with our new key
              jp.nextToken()
              // The parser must be on the child's value before recursing. Each level adds the
              // key's UTF-8 length plus one byte, e.g. 5 + "ab" (2) + 1 = 8.
              val childAndDepth = depthAwareDeserialize(depth + 1, pathBytes + Utf8.encodedLength(key) + 1, jp, ctxt)
              // Empty results, such as null or objects that reduce to null, are dropped and do not
              // affect count or the size statistics.
              if (!childAndDepth.snap.isEmpty) {
                count = count + 1
                builder += (key, childAndDepth.snap)
                maxChildDepth = Math.max(maxChildDepth, childAndDepth.maxDepth)
                maxChildPathBytes = Math.max(maxChildPathBytes, childAndDepth.maxPathBytes)
                maxSegmentLength = Math.max(maxSegmentLength, Utf8.encodedLength(key))
              }
            }
          }
        }

        //We've parsed the node, now construct the response
        if (leaf.isDefined) {
          val snap = leaf.get
          // A leaf's size limit includes the bytes of the path leading to it.
          if (snap.bsonByteCount + pathBytes > ValidateLimits.MAX_DOCUMENT_SIZE) {
            throw new ValidationException(ErrorStrings.ERROR_MSG_NODE_EXCEEDS_MAXIMUM)
          }
          SnapAndDepth(snap, 0, 0)
        } else {
          val children = builder.result()
          if (children.isEmpty) {
            //We may end up with no children if they were all empty objects
            SnapAndDepth(SnapshotNullNode, 0, 0)
          } else {
            // TODO: Not sure about the isEmpty check, but it seems that when a priority node comes through by itself it's stored as an empty
            // TODO: childrenNode with just the priority set. Maybe there's a better way to do this, but I wonder if we should throw a parsing
            // TODO: exception in this case just to be safe? Not sure...
            if (children.size == 1 && children.contains(Priority)) {
              // A priority alone, with no value and no surviving children, is rejected rather than
              // stored as an empty node.
              throw new JsonMappingException(jp, "Cannot set priority at an otherwise empty location")
            }

            // This is an upper bound: the longest key and the longest child path may come from
            // different children. E.g. keys "a" and "bcd" with a child maximum of 2 give 5.
            SnapAndDepth(new SnapshotChildrenNode(children), maxChildPathBytes + maxSegmentLength, maxChildDepth + 1)
          }
        }
      }
      // Arrays become children keyed "0", "1", and so on. The index advances past dropped
      // elements, so [null, 5] becomes {"1": 5}.
      case JsonToken.START_ARRAY => {
        var count = 0
        val builder = new SnapshotChildrenParsingBuilder
        var maxChildPathBytes = 0
        var maxChildDepth = 0        //Parse array as a map for now
        while(jp.nextToken != JsonToken.END_ARRAY) {
          val key = count.toString

          val childAndDepth = depthAwareDeserialize(depth + 1, pathBytes + Utf8.encodedLength(key) + 1, jp, ctxt)
          if (!childAndDepth.snap.isEmpty) {
            builder += (key, childAndDepth.snap)
            maxChildDepth = Math.max(maxChildDepth, childAndDepth.maxDepth)
            maxChildPathBytes = Math.max(maxChildPathBytes, childAndDepth.maxPathBytes)
          }
          count = count + 1
        }
        // Uses the element count, not the last index, e.g. 10 elements give "10" (2 bytes)
        // although the longest key "9" has 1 byte.
        val maxPathSegmentBytes = Utf8.encodedLength(count.toString)

        val children = builder.result();
        if (children.isEmpty) {
          //We may end up with no children if they were all empty objects
          SnapAndDepth(SnapshotNullNode, 0, 0)
        } else {
          SnapAndDepth(new SnapshotChildrenNode(children), maxPathSegmentBytes + maxChildPathBytes, maxChildDepth + 1)
        }
      }
      case JsonToken.VALUE_NULL => SnapAndDepth(SnapshotNullNode, 0, 0)
      // Scalars carry no priority here.
      case otherToken: JsonToken => {
        //Pass None for the priority because it will be picked up by the leaf constructors if it exists
        SnapAndDepth(deserializeLeaf(otherToken, jp, None), 0, 0)
      }
    }
  }

  // precondition: jp's current token is the first token representing this leaf
  // postcondition: jp's current token is the final token representing this leaf
  def deserializeLeaf(token: JsonToken, jp: JsonParser, pri: Option[PriorityLeaf]): SnapshotLeafNode[_] = {
    token match {
      case JsonToken.VALUE_STRING => {
        // The limit counts UTF-8 bytes, not characters.
        val s = jp.getValueAsString.getBytes(StandardCharsets.UTF_8)
        if (s.length > ValidateLimits.MAX_NODE_SIZE) {
          throw new ValidationException(ErrorStrings.ERROR_MSG_NODE_EXCEEDS_MAXIMUM)
        }
        SnapshotLeafNode(s, pri, ByteArrayLeaf)

      }
      case JsonToken.VALUE_FALSE|JsonToken.VALUE_TRUE => {
        val b = jp.getBooleanValue
        SnapshotLeafNode(b, pri, BooleanLeaf)
      }
      case JsonToken.VALUE_NUMBER_INT => {
        // Try to read the integer as a Long first and fall back to a Double
        // when it doesn't fit.
        try {
          // getLongValue throws for integers outside the Long range. The double fallback loses
          // precision, e.g. 2^63 is read as 9.223372036854776E18.
          SnapshotLeafNode(jp.getLongValue, pri, LongLeaf)
        } catch {
          case e: JsonParseException => SnapshotLeafNode(jp.getDoubleValue, pri, DoubleLeaf)
        }
      }
      case JsonToken.VALUE_NUMBER_FLOAT => {
        val d = jp.getDoubleValue
        SnapshotLeafNode(d, pri, DoubleLeaf)
      }
      // An object in value position must be a deferred value of the form {".sv": ...}.
      case JsonToken.START_OBJECT => deserializeDeferredValue(jp, pri)
      case t: JsonToken => throw new JsonMappingException(jp, "Unexpected token getting raw leaf node: " + t)
    }
  }

  // precondition: we should be at jp.getCurrentToken := START_OBJECT
  // postcondition: we should be at jp.getCurrentToken := END_OBJECT
  def deserializeDeferredValue(jp: JsonParser, pri: Option[PriorityLeaf]): SnapshotDeferredValueNode = {
    if (jp.getCurrentToken != JsonToken.START_OBJECT) {
      throw new JsonMappingException(jp, "Expected start object when deserializing a deferred node")
    }
    if (jp.nextToken() != JsonToken.FIELD_NAME) {
      throw new JsonMappingException(jp, "Expected a field name when deserializing a deferred node")
    }
    if (jp.getCurrentName != ServerValues.NAME_SUBKEY_SERVERVALUE) {
      throw new JsonMappingException(jp, "Unexpected field name when deserializing a deferred node: " + jp.getCurrentName)
    }

    //We're relying on the deserializeServerValue function to do validation on the type / contents of the .sv
    val node = deserializeServerValue(jp, pri)

    // Exactly one field is allowed, so anything after .sv is rejected.
    if (jp.nextToken() != JsonToken.END_OBJECT) {
      throw new JsonMappingException(jp, "Unexpected token. Expected END_OBJECT: " + jp.getCurrentToken)
    }

    node
  }

  // precondition: jp.getCurrentToken was FIELD_NAME with the name .sv
  // precondition: jp.getCurrentToken := FIELD_NAME(".sv")
  // postcondition: jp.getCurrentToken := { END_OBJECT | String Literal } (depending on object or scalar SV)
  def deserializeServerValue(jp: JsonParser, pri: Option[PriorityLeaf]): SnapshotDeferredValueNode = {

    // This moves from the .sv field name onto its value.
    jp.nextToken() match {
      case JsonToken.VALUE_STRING => deserializeScalarServerValue(jp, pri)
      case JsonToken.START_OBJECT => deserializeObjectServerValue(jp, pri)
      case _ => throw new JsonMappingException(jp, "Encountered invalid ServerValue token: " + jp.getCurrentToken)
    }
  }

  // precondition: jp.getCurrentToken must be pointing at the value of the .sv field
  // precondition: jp.getCurrentToken := String Literal for one of the scalar server values (e.g. timestamp)
  // postcondition: jp.getCurrentToken := String Literal
  def deserializeScalarServerValue(jp: JsonParser, pri: Option[PriorityLeaf]): SnapshotDeferredValueNode = {
    jp.getValueAsString match {
      // Timestamp is the only accepted scalar server value.
      case ServerValues.TIMESTAMP => new SnapshotServerTimestampValueNode(pri)
      case _ => throw new JsonMappingException(jp, "Encountered invalid ServerValue type: " + jp.getCurrentToken)
    }
  }

  // precondition: jp.getCurrentToken must be pointing at the value of the .sv field
  // precondition: jp.getCurrentToken := FIELD_NAME(which is the type of the sv)
  // postcondition: jp.getCurrentToken := END_OBJECT
  def deserializeObjectServerValue(jp: JsonParser, pri: Option[PriorityLeaf]): SnapshotDeferredValueNode = {
    if (jp.nextToken() != JsonToken.FIELD_NAME) {
      throw new JsonMappingException(jp, "Expected a field name when deserializing a deferred node")
    }

    jp.getCurrentName match {
      case ServerValues.INCREMENT => {
        val delta: Any = jp.nextToken() match {
          case JsonToken.VALUE_NUMBER_INT => jp.getLongValue
          case JsonToken.VALUE_NUMBER_FLOAT => jp.getDoubleValue
          case _ => throw new JsonMappingException(jp, "Expected a number value when deserializing an increment ServerValue: " + jp.getCurrentToken)
        }

        val node = SnapshotDeferredValueNode(ServerValues.INCREMENT, Some(delta), pri).get

        // The increment object must hold only the single increment field.
        if (jp.nextToken() != JsonToken.END_OBJECT) {
          throw new JsonMappingException(jp, "Unexpected token. Expected END_OBJECT: " + jp.getCurrentToken)
        }

        node
      }
      case _ => throw new JsonMappingException(jp, "Encountered invalid ServerValue type: " + jp.getCurrentToken)
    }
  }

  // precondition: token is the current token for jp
  // precondition: token is part of the priority we are meant to parse
  // postcondition: token := jp.getCurrentToken
  // postcondition: token represents the final token for the priority we just parsed
  def deserializePriority(token: JsonToken, jp: JsonParser): Option[PriorityLeaf] = {
    token match {
      case JsonToken.VALUE_STRING => {
        val s = jp.getValueAsString.getBytes(StandardCharsets.UTF_8)
        if (s.length > ValidateLimits.MAX_NODE_SIZE) {
          throw new ValidationException(ErrorStrings.ERROR_MSG_NODE_EXCEEDS_MAXIMUM)
        }
        Some(SnapshotLeafNode.createString(s, None))
      }
      // Numeric priorities are always stored as doubles, including integers.
      case JsonToken.VALUE_NUMBER_FLOAT | JsonToken.VALUE_NUMBER_INT => Some(SnapshotDoubleNode(jp.getDoubleValue))
      // A null priority clears any priority already applied to a preceding .value.
      case JsonToken.VALUE_NULL => None
      // A deferred priority never carries a priority of its own.
      case JsonToken.START_OBJECT => Some(deserializeDeferredValue(jp, None))
      case t: JsonToken => throw new JsonMappingException(jp, ".priority must be either double or string. Found: " + t)
    }
  }
}
