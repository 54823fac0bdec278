package com.firebase.core.namespace.rules
package util

import java.io.StringReader

import com.firebase.core.namespace.rules.json.JSONParseException

case class EscapedString(escapedString: String) {
  private val reader = new EscapedStringReader(escapedString)
  /**
   * Must stay below the reader field: vals initialise in order, so swapping them would read from a
   * reader not yet created.
   */
  val unescapedString: String = reader.readAll()

  class EscapedStringReader(escapedString: String) {
    private var position = -1
    private val reader = new StringReader(this.escapedString)

    def readChar(): Int = {
      val ch = next()
      ch match {
        case '\\' => readEscapedChar()
        case _ => ch
      }
    }

    def readAll(): String = {
      val stringContents = new StringBuilder
      reset()
      var charAsInt = readChar()
      while (charAsInt != -1) {
        stringContents += charAsInt.asInstanceOf[Char]
        charAsInt = readChar()
      }
      stringContents.toString
    }

    def escapedPosition: Int = position

    def reset(): Unit = {
      // No mark is ever set, so this rewinds the reader to the start of the string.
      reader.reset()
      // Starts at -1 so that the first next() makes the position 0, the index of the character
      // just read.
      position = -1
    }

    private def readEscapedChar(): Char = {
      val ch = next()
      // A backslash must be followed by another character on the same line.
      expect(ch != -1, "Unexpected EOF.")
      expect(ch != '\n' && ch != '\r', "Unexpected newline.")
      ch match {
        case '"' => '"'
        case '\\' => '\\'
        case 'b' => '\b'
        case 'f' => '\f'
        case 'n' => '\n'
        case 'r' => '\r'
        case 't' => '\t'
        case 'u' =>
          // Format is backslash, then uXXXX, where XXXX is a hex number.
          var result = 0
          var i = 0
          while (i < 4) {
            {
              // Each hex digit adds four bits. For example, u0041 gives 0x41, which is 'A'.
              result = result << 4
              val next = this.next()
              if (next >= '0' && next <= '9') result += next - '0'
              else if (next >= 'a' && next <= 'f') result += (next - 'a') + 10
              else if (next >= 'A' && next <= 'F') result += (next - 'A') + 10
              else fail("Illegal unicode escape sequence")
            }
            {
              i += 1; i - 1
            }
          }
          result.asInstanceOf[Char]
        // Any other escaped character, such as a slash, stands for itself.
        case x =>
          x.toChar
      }
    }

    private def next(): Int = {
      position += 1
      reader.read()
    }

    private def expect(expectation: Boolean, msg: => String): Unit = {
      if (!expectation) fail(msg)
    }

    private def fail(msg: String): Unit = {
      throw new JSONParseException(msg, new FileLocation(0, position))
    }
  }

  /**
    * Useful for translating positions in an external representation of this string back to positions in the escaped form of
    * the string. For example, if you have the unescaped string <em>foo \\ bar</em>, the escaped string would be
    * <em>foo \\\\ bar</em>. Given the position of the backslash in the unescaped string, ie, 4, this method will return
    * the position of the same backslash in the escaped string, ie, 5.
    *
    * @param position
    * The position within the unescaped string
    * @return The equivalent position within the escaped string.
    */
  def translatePosition(position: Int): Int = {
    // Reads position + 1 characters, so the result is the index of the last raw character of that
    // character's escape. For example, with foo \\ bar and position 4 the result is 5.
    reader.reset()
    for (i <- 0 to position) {
      reader.readChar()
    }
    reader.escapedPosition
  }
}
