package com.firebase.util.encoding.json

import com.fasterxml.jackson.core.io.{SerializedString, CharacterEscapes}
import com.fasterxml.jackson.core.SerializableString

/**
 * Character escapes for JSONP output: the standard JSON escapes, plus
 * escaping of U+2028 and U+2029.
 *
 */
private[json] class JSONPEscapes extends CharacterEscapes {

  val asciiEscapes = CharacterEscapes.standardAsciiEscapesForJSON()

  def getEscapeCodesForAscii: Array[Int] = asciiEscapes

  /**
   * JSON allows these two characters raw, but JavaScript string literals do not, so JSONP output
   * must escape them.
   */
  def getEscapeSequence(ch: Int): SerializableString = {
    if (ch == '\u2028') new SerializedString("\\u2028") //line separator
    else if (ch == '\u2029') new SerializedString("\\u2029") //paragraph separator
    else null
  }
}
