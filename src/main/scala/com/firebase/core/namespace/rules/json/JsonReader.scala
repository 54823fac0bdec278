/*
 * Tokenizes a JSON ruleset one token per call using a small state machine. nextToken uses the
 * stack of open containers and the current state to decide what may come next. It reads that token
 * through readValue, readKey or close, and stores its kind, location and raw string for the
 * getters. Every error throws a JSONParseException. Calls must be made one after another, since
 * all progress is kept in mutable fields.
 */
package com.firebase.core.namespace.rules.json

import com.firebase.core.namespace.rules.util.{EscapedString, FileLocation}

/**
 * Pull reader over the JSON text of a ruleset. nextToken moves to the next token and checks the
 * structure ('{', ':', ',' and so on) as it goes; locations are 0-based line and column.
 *
 * Comments (// to the end of the line, and /* ... */) are skipped in both modes. Outside strict mode
 * the reader also accepts what older rules may hold: a trailing ',' before '}' or ']', control
 * characters inside strings and unknown escapes such as \q (read as q).
 */
class JsonReader(text: String, strict: Boolean) {
  /**
   * Start means nothing has been read yet, Opened means just after '{' or '[', NeedColon means
   * after an object key, and AfterValue means after any value or closing bracket.
   */
  private[this] final val Start = 0
  private[this] final val Opened = 1
  private[this] final val NeedColon = 2
  private[this] final val AfterValue = 3

  private[this] var pos = 0
  private[this] var line = 0
  private[this] var lineStart = 0
  private[this] var state = Start
  // Open containers, innermost first: BeginObject or BeginArray.
  private[this] var stack: List[JsonToken.Value] = Nil

  /**
   * Null until nextToken is first called.
   */
  private[this] var token: JsonToken.Value = null
  private[this] var tokenLocation: FileLocation = new FileLocation(0, 0)
  /**
   * Reset to null by every nextToken call, so it is set only after a String or FieldName token.
   */
  private[this] var escaped: EscapedString = null

  def getToken: JsonToken.Value = token

  def getTokenLocation: FileLocation = tokenLocation

  /**
   * The raw (still escaped) text between the quotes of the current String or FieldName token.
   */
  def getEscapedString: EscapedString = escaped

  /**
   * Unescapes on every call, and gives null for tokens that are not strings.
   */
  def getString: String = if (escaped == null) null else escaped.unescapedString

  def nextToken(): JsonToken.Value = {
    escaped = null
    skipBlanks()
    markToken()
    token = stack match {
      // Only one value is read at the top level. After it the state is AfterValue, so input such
      // as '1 2' fails with "Expected end of input."
      case Nil if state == Start => readValue()
      case Nil if atEnd => JsonToken.Eof
      case Nil => fail("Expected end of input.")
      case JsonToken.BeginObject :: _ => state match {
        case Opened => if (peek('}')) close() else readKey()
        case NeedColon =>
          // expectChar skips blanks and marks a new location after the ':', so the value is
          // located at its own first character and not at the colon.
          expectChar(':', "Expected ':'.")
          readValue()
        case _ =>
          if (peek('}')) {
            close()
          } else {
            expectChar(',', "Expected ',' or '}'.")
            // Outside strict mode, '{"a":1,}' closes the object after the comma. In strict mode,
            // readKey fails there with "Expected a string key."
            if (!strict && peek('}')) close() else readKey()
          }
      }
      case _ => state match {
        case Opened => if (peek(']')) close() else readValue()
        case _ =>
          if (peek(']')) {
            close()
          } else {
            expectChar(',', "Expected ',' or ']'.")
            if (!strict && peek(']')) close() else readValue()
          }
      }
    }
    token
  }

  private def readValue(): JsonToken.Value = {
    if (atEnd) fail("Unexpected end of input.")
    text.charAt(pos) match {
      case '{' => open(JsonToken.BeginObject)
      case '[' => open(JsonToken.BeginArray)
      case '"' =>
        readString()
        state = AfterValue
        JsonToken.String
      // A leading '-' or digit starts a number. Only the token kind is kept, not the number's
      // text.
      case c if c == '-' || Character.isDigit(c) =>
        readNumber()
        state = AfterValue
        JsonToken.Number
      case c if Character.isLetter(c) =>
        val start = pos
        // The whole run of letters and digits is read before comparing, so 'trueish' fails as a
        // single word and is not read as 'true'.
        while (!atEnd && Character.isLetterOrDigit(text.charAt(pos))) bump()
        state = AfterValue
        text.substring(start, pos) match {
          case "true" => JsonToken.True
          case "false" => JsonToken.False
          case "null" => JsonToken.Null
          case word => throw new JSONParseException(s"Unexpected token '$word'.", tokenLocation)
        }
      case c => fail(s"Unexpected character '$c'.")
    }
  }

  private def readKey(): JsonToken.Value = {
    if (atEnd) fail("Unexpected end of input.")
    if (text.charAt(pos) != '"') fail("Expected a string key.")
    readString()
    state = NeedColon
    JsonToken.FieldName
  }

  private def open(kind: JsonToken.Value): JsonToken.Value = {
    bump()
    stack = kind :: stack
    state = Opened
    kind
  }

  private def close(): JsonToken.Value = {
    bump()
    // stack.head cannot fail here, because close is called only from the branches of nextToken
    // that have a non-empty stack.
    val kind = stack.head
    stack = stack.tail
    state = AfterValue
    if (kind == JsonToken.BeginObject) JsonToken.EndObject else JsonToken.EndArray
  }

  private def readString(): Unit = {
    bump()
    val start = pos
    // A quote that follows a backslash is consumed by the escape branch, so an escaped quote does
    // not end the string.
    while (!peek('"')) {
      if (atEnd) fail("Unterminated string.")
      val c = text.charAt(pos)
      if (c == '\\') {
        bump()
        if (atEnd) fail("Unterminated string.")
        text.charAt(pos) match {
          case '"' | '\\' | '/' | 'b' | 'f' | 'n' | 'r' | 't' => bump()
          case 'u' =>
            bump()
            for (_ <- 0 until 4) {
              if (atEnd || Character.digit(text.charAt(pos), 16) < 0) fail("Illegal unicode escape sequence")
              bump()
            }
          case '\n' | '\r' => fail("Unexpected newline.")
          case _ => if (strict) fail("Invalid escape sequence.") else bump()
        }
      } else if (c < ' ' && strict) {
        fail("Unexpected control character in string.")
      } else {
        bump()
      }
    }
    escaped = new EscapedString(text.substring(start, pos))
    bump()
  }

  // -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)?
  private def readNumber(): Unit = {
    if (peek('-')) bump()
    // A leading zero is read on its own. In '[01]' the number ends after '0', and the '1' then
    // fails with "Expected ',' or ']'."
    if (peek('0')) bump() else digits()
    if (peek('.')) {
      bump()
      // '1.' fails, since at least one digit must follow the point.
      digits()
    }
    if (peek('e') || peek('E')) {
      bump()
      if (peek('+') || peek('-')) bump()
      digits()
    }
  }

  private def digits(): Unit = {
    if (atEnd || !Character.isDigit(text.charAt(pos))) fail("Invalid number.")
    while (!atEnd && Character.isDigit(text.charAt(pos))) bump()
  }

  private def skipBlanks(): Unit = {
    var more = true
    while (more && !atEnd) {
      text.charAt(pos) match {
        case ' ' | '\t' | '\n' | '\r' => bump()
        case '/' if text.startsWith("//", pos) =>
          while (!atEnd && text.charAt(pos) != '\n') bump()
        case '/' if text.startsWith("/*", pos) =>
          // The location is marked at the start of the comment, so an unterminated comment is
          // reported where it opened.
          markToken()
          val end = text.indexOf("*/", pos + 2)
          if (end < 0) throw new JSONParseException("Unterminated comment.", tokenLocation)
          // Each character goes through bump, so the line count stays correct across multi-line
          // comments.
          while (pos < end + 2) bump()
        case _ => more = false
      }
    }
  }

  private def expectChar(c: Char, message: String): Unit = {
    if (!peek(c)) fail(message)
    bump()
    skipBlanks()
    markToken()
  }

  private def peek(c: Char): Boolean = !atEnd && text.charAt(pos) == c

  private def atEnd: Boolean = pos >= text.length

  private def bump(): Unit = {
    // lineStart is the offset just after the last newline, so a column is pos - lineStart.
    if (text.charAt(pos) == '\n') {
      line += 1
      lineStart = pos + 1
    }
    pos += 1
  }

  private def markToken(): Unit = {
    tokenLocation = new FileLocation(line, pos - lineStart)
  }

  private def fail(message: String): Nothing = {
    // Points at the character where reading stopped, not at the start of the token.
    tokenLocation = new FileLocation(line, pos - lineStart)
    throw new JSONParseException(message, tokenLocation)
  }
}
