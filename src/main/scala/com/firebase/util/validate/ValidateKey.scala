/*
 * Decides whether a path key token is invalid, from either a String or a byte array. The string
 * form searches a compiled character-class regex, and the byte form walks the bytes against a
 * fixed set. Both reject empty input and build their forbidden sets from the same characters `[ ]
 * . # $ /` and codes 0 to 31 and 127.
 */
package com.firebase.util.validate

import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

import com.firebase.util.collections.path.Priority

object ValidateKey {

  /**
   * Produces regex escapes such as \x00 through \x1f plus \x7f, to go inside the character class.
   */
  private val invalidAscii: String = ((0 to 31) :+ 127).map("\\x%02x".format(_)).mkString("")
  private val invalidKeyBytes: Set[AnyVal] =
    (("""[].#$/""".getBytes(StandardCharsets.UTF_8) ++ (0 to 31)) :+ 127).toSet

  private val isNotValidRegexPatternString = "[\\[\\]\\.#$/" + invalidAscii + "]"
  private val isNotValidRegex: Pattern = Pattern.compile(isNotValidRegexPatternString)
  /**
   * Each thread gets its own Matcher, since a Matcher keeps state; reset reuses it rather than
   * allocating one per call.
   */
  private val isNotValidRegexMatcher = new ThreadLocal[java.util.regex.Matcher] {
    override def initialValue() = isNotValidRegex.matcher("")
  }

  def isNotValidToken(str: String): Boolean = {
    // find succeeds on any single forbidden character anywhere in the string.
    return str.length == 0 || isNotValidRegexMatcher.get().reset(str).find()
  }

  def isNotValidToken(str: Array[Byte]): Boolean = {
    str.length == 0 || isNotValidToken(str, 0)
  }

  def isValidToken(str: Array[Byte]): Boolean = {
    !isNotValidToken(str)
  }

  /**
   * Tail-recursive scan that stops at the first forbidden byte and returns false once past the
   * end.
   */
  private def isNotValidToken(str: Array[Byte], index: Int): Boolean = {
    if (index < str.length) {
      //TODO: Binary search for Bigs?
      if (invalidKeyBytes.contains(str(index))) {
        true
      } else {
        isNotValidToken(str, index + 1)
      }
    } else {
      false
    }
  }

  /**
   * A last token is invalid if it is not .priority and is not a valid token.
   */
  def isNotValidLastToken(str: String): Boolean = str != Priority && isNotValidToken(str)
}
