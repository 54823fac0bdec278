/*
 * Reads a FunctionData back from a JSON object that holds a "data" snapshot and a "delta" object
 * of path-to-snapshot entries. findBeanDeserializer hands out the nested Deserializer for
 * FunctionData and its subtypes. The Deserializer walks the tokens by hand and passes each
 * snapshot value to SnapshotChildrenNodeDeserializer. The two fields may come in either order, but
 * both must have appeared by the closing brace or the read fails.
 */
package com.firebase.util.triggers

import com.fasterxml.jackson.databind.deser.Deserializers

object FunctionDataDiskDeserializer extends Deserializers.Base {

  import com.fasterxml.jackson.core.{JsonParser, JsonToken}
  import com.fasterxml.jackson.databind.{BeanDescription, DeserializationConfig, DeserializationContext, JavaType, JsonDeserializer, JsonMappingException}
  import com.fasterxml.jackson.databind.deser.std.StdDeserializer
  import com.firebase.util.data.{DataSnapshotNode, SparseSnapshotTree}
  import com.firebase.util.encoding.snapshot.SnapshotChildrenNodeDeserializer
  import com.firebase.util.collections.path._

  private val functionDataClass = classOf[FunctionData]

  /**
   * Returning null is Jackson's way of saying this lookup does not handle the type, so other
   * registered deserializers get a chance.
   */
  override def findBeanDeserializer(`type`: JavaType, config: DeserializationConfig, beanDesc: BeanDescription): JsonDeserializer[FunctionData] =
    if (functionDataClass.isAssignableFrom(`type`.getRawClass)) {
      Deserializer
    } else {
      null
    }

  object Deserializer extends StdDeserializer[FunctionData](functionDataClass) {

    /**
     * Expects the parser on the object's opening brace, where Jackson leaves it, so each nextToken
     * then yields either a field name or the closing brace.
     */
    override def deserialize(p: JsonParser, ctxt: DeserializationContext): FunctionData = {
      var data: DataSnapshotNode = null
      var change: SparseSnapshotTree = null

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
              case "data" =>
                // Moves from the field name onto the value's first token, which is where the
                // snapshot deserializer expects to start.
                p.nextToken()
                val snd = SnapshotChildrenNodeDeserializer.deserialize(p, ctxt)
                data = snd.snap
              case "delta" =>
                if (p.nextToken() != JsonToken.START_OBJECT) {
                  ctxt.reportWrongTokenException(this, currentToken, s"Sparse snapshot trees must be objects!")
                }

                // Set before any entries are read, so an empty "delta": {} still yields an empty
                // tree and counts as present.
                change = SparseSnapshotTree.empty
                var innerDone = false
                while (!innerDone) {
                  p.nextToken() match {
                    case JsonToken.END_OBJECT =>
                      innerDone = true
                    case _ =>
                      val currentPath = p.getCurrentName
                      val currentToken = p.getCurrentToken

                      // Should *always* get field name first
                      if (currentToken != JsonToken.FIELD_NAME) {
                        ctxt.reportWrongTokenException(this, currentToken, s"Unexpected ($currentToken, $currentFieldName) while deserializing sparse snapshot tree")
                      }

                      // Each key of the delta object is parsed as a path, and a parse failure
                      // becomes a JsonMappingException carrying Path's error message.
                      val path = Path(currentPath).valueOr { errorMsg =>
                        throw JsonMappingException.from(ctxt, s"Invalid path for sparse snapshot tree: $errorMsg")
                      }
                      p.nextToken()
                      val snap = SnapshotChildrenNodeDeserializer.deserialize(p, ctxt).snap
                      // set's result is reassigned, so entries build up in the order they appear.
                      change = change.set(path, snap)
                  }
                }
              case _ =>
                // Unknown field
                ctxt.reportWrongTokenException(this, currentToken, s"Unknown field name '$currentFieldName'")
            }
        }
      }

      // reportInputMismatch throws, so the else branch is the only normal return; for example
      // {"data": {...}} alone fails because change is still null.
      if (data == null || change == null) {
        ctxt.reportInputMismatch(this, "Missing fields for FunctionData!")
      } else {
        FunctionData(data, change)
      }
    }
  }

}
