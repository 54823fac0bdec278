package com.firebase.core.namespace.rules.json

/**
 * The tokens JsonReader.nextToken returns. A string is a FieldName when it is an object key and a
 * String otherwise.
 */
object JsonToken extends Enumeration {
  val BeginObject, EndObject, BeginArray, EndArray, FieldName, String, Number, True, False, Null, Eof = Value
}
