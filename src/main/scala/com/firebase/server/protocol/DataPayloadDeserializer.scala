package com.firebase.server.protocol

import java.io.IOException

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken._
import com.fasterxml.jackson.core.util.JsonParserSequence
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.util.TokenBuffer

object DataPayloadDeserializer
  extends StdDeserializer[DataPayload](classOf[DataPayload]) {

  /**
   * The first field whose name is a key here decides the subclass; fields after it are never
   * checked.
   */
  private val typeMap: Map[String, Class[_ <: DataPayload]] =
    Map(
      "a" -> classOf[ServerPush],
      "r" -> classOf[Response]
    )

  @throws(classOf[IOException])
  override def deserialize(jp: JsonParser,
                           context: DeserializationContext): DataPayload = {
    // We should be seeing the beginning of our nested object.
    if (jp.getCurrentToken != START_OBJECT) {
      context.reportWrongTokenException(this, jp.getCurrentToken, "Unexpected token while deserializing DataPayload")
    }
    // We need to buffer this object so we can defer the decision about which
    // of the subclasses to use. This is because the objects look like:
    //
    // {
    //   "a": "..."
    // }
    // or
    // {
    //   "r": "..."
    // }
    val buf = new TokenBuffer(jp)
    // Copies START_OBJECT so the replayed stream begins with a whole object for the subclass
    // deserializer.
    buf.copyCurrentEvent(jp)
    // Read the fields of the object until one's name is in our type map;
    // then we know the appropriate class and we don't need to continue iterating. We do
    // need to buffer every field we read, however, so copy it too.
    var matchedClass: Option[Class[_ <: DataPayload]] = None
    // Stops at the first known field or at END_OBJECT, so an object with no known field ends with
    // None.
    while (matchedClass.isEmpty && jp.nextToken() == FIELD_NAME) {
      matchedClass = typeMap.get(jp.getCurrentName)
      // At a FIELD_NAME this copies the name and its full value, so nested values are buffered
      // whole.
      buf.copyCurrentStructure(jp)
    }
    // Replay the buffered tokens followed by the rest of the input
    val replay = JsonParserSequence.createFlattened(false, buf.asParser(jp), jp)
    // Advance to the first token
    replay.nextToken()
    matchedClass match {
      case Some(moreSpecificClass) => {
        val deserializer = context.findRootValueDeserializer(context.constructType(moreSpecificClass))
        // The result is cast so a deserializer that returns a different type fails here.
        moreSpecificClass.cast(deserializer.deserialize(replay, context))
      }
      case None => {
        // We didn't find a known field before the end of the object.
        context.reportInputMismatch(this,
          "Object is neither a ServerPush nor a Response")
      }
    }
  }

}
