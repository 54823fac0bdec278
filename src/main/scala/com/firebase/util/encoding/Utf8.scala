/*
 * Reads the UTF-16 char found at a byte position inside UTF-8 data, and measures a string's UTF-8
 * length through Guava. getChar steps back from a continuation byte to its lead byte, sorts the
 * lead with a 256-entry table, then decodes two, three or four bytes; a four-byte sequence yields
 * one half of a surrogate pair. Malformed continuation bytes or lead bytes raise one of two shared
 * exception objects.
 */
package com.firebase.util.encoding

import com.google.common.base.{Utf8 => GuavaUtf8}

object Utf8 {
  sealed abstract class Utf8DecodingException(msg: String) extends IllegalArgumentException(msg)
  case object InvalidUtf8Character extends Utf8DecodingException("Invalid UTF-8 character")
  case object InvalidContinuationByte extends Utf8DecodingException("Invalid continuation byte")

  final val MULTIBYTE_START_MASK: Int = 0xC0
  final val CONTINUATION_BYTE_MASK: Int = 0x80
  private val INPUT_TABLE = {
    val table = new Array[Int](256)
    var c = 0x80
    // Bytes below 0x80 stay 0 (single-byte characters); lead bytes map to their number of continuation
    // bytes, and all other bytes (including continuation bytes) to -1
    while (c < 0x100) {
      val code =
        if ((c & 0xE0) == 0xC0) 1
        else if ((c & 0xF0) == 0xE0) 2
        else if ((c & 0xF8) == 0xF0) 3
        else -1
      table(c) = code
      c += 1
    }
    table
  }
  def encodedLength(charSequence: CharSequence): Int = {
    GuavaUtf8.encodedLength(charSequence)
  }

  /**
   * The offset may point at any byte of a character, since the loop backs up while the byte is
   * 10xxxxxx; a sequence cut short by the array end throws an index error, not a decoding one.
   */
  def getChar(bytes: Array[Byte], offset: Int): Char = {
    var off = offset
    while ((bytes(off) & CONTINUATION_BYTE_MASK) == CONTINUATION_BYTE_MASK && (bytes(off) & MULTIBYTE_START_MASK) != MULTIBYTE_START_MASK) {
      off -= 1
    }
    val c = bytes(off) & 0xFF
    INPUT_TABLE(c) match {
      case 0 => c.asInstanceOf[Char]
      case 1 =>
        val d = bytes(off + 1) & 0xFF
        decode2Utf8Bytes(c, d)
      case 2 =>
        val d = bytes(off + 1) & 0xFF
        val e = bytes(off + 2) & 0xFF
        decode3Utf8Bytes(c, d, e)
      case 3 =>
        val d = bytes(off + 1) & 0xFF
        val e = bytes(off + 2) & 0xFF
        val f = bytes(off + 3) & 0xFF
        val chars = decode4Utf8Bytes(c, d, e, f)
        // The lead byte or first continuation byte gives the high surrogate, the last two bytes
        // the low one. Example: F0 9F 98 80 decodes to 0x1F600, minus 0x10000 is 0xF600, giving
        // 0xD83D and 0xDE00.
        if (off + 1 >= offset) {
          // High surrogate
          (0xD800 | chars >> 10).asInstanceOf[Char]
        } else {
          // Low surrogate
          (0xDC00 | (chars & 0x3FF)).asInstanceOf[Char]
        }
      // After the backward scan only lead bytes 0xF8 to 0xFF reach this case.
      case _ => throw InvalidUtf8Character
    }
  }

  private def decode2Utf8Bytes(c: Int, d: Int): Char = {
    if ((d & 0xC0) != 0x80) throw InvalidContinuationByte
    ((c & 0x1F) << 6 | (d & 0x3F)).asInstanceOf[Char]
  }
  /**
   * The lead byte is not masked; its 1110 prefix ends up above bit 15, and the Char cast drops it.
   */
  private def decode3Utf8Bytes(c: Int, d: Int, e: Int): Char = {
    if ((d & 0xC0) != 0x80) throw InvalidContinuationByte
    val partialResult = c << 6 | (d & 0x3F)
    if ((e & 0xC0) != 0x80) throw InvalidContinuationByte
    (partialResult << 6 | (e & 0x3F)).asInstanceOf[Char]
  }
  /**
   * Returns the code point minus 0x10000, a 20-bit value that getChar splits into the surrogate
   * pair.
   */
  private def decode4Utf8Bytes(c: Int, d: Int, e: Int, f: Int): Int = {
    if ((d & 0xC0) != 0x80) throw InvalidContinuationByte
    val partialResult = (c & 0x7) << 6 | (d & 0x3F)
    if ((e & 0xC0) != 0x80) throw InvalidContinuationByte
    val nextResult = partialResult << 6 | (e & 0x3F)
    if ((f & 0xC0) != 0x80) throw InvalidContinuationByte
    (nextResult << 6 | (f & 0x3F)) - 0x10000
  }
}
