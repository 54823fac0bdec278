/*
 * Stateless string helpers for shortening text, splitting slash paths and ordering encoded byte
 * arrays.
 */
package com.firebase.util.misc

import java.net.URLEncoder

import com.firebase.util.encoding.Utf8

object StringHelpers {
  implicit class StringExtensions(val s: String) extends AnyVal {
    def pascalToCamel: String = if (s.isEmpty()) s else s.head.toLower + s.tail
  }

  final val ONE_KILOBYTE: Int = 1024

  /**
   * For example, maxLen 3 and "abcdef" give "abc...(6)...", while null is passed through
   * unchanged.
   */
  def possiblyTruncate(maxLen: Int, s: String): String =
    if (s != null && s.length() > maxLen)
      s.substring(0, maxLen) + "...(" + s.length() + ")..."
    else
      s

  /**
   * Curried form, for partial application such as possiblyTruncate(100) _; the DummyImplicit only
   * keeps its erased signature apart from the two-argument form.
   */
  def possiblyTruncate(maxLen: Int)(s: String)(implicit d: DummyImplicit): String = possiblyTruncate(maxLen, s)

  def possiblyTruncate1k(s: String): String = possiblyTruncate(ONE_KILOBYTE, s)

  /**
   * Scans right to left and prepends each non-empty segment, so "/a//b/" gives List("a", "b") and
   * "" gives Nil.
   */
  def splitPathString(str: String): List[String] = {
    var retVal = List.empty[String]
    var tokenStart = str.length()
    var c = str.length() - 1
    while (c >= 0) {
      if (str.charAt(c) == '/') {
        if (c + 1 < tokenStart) {
          retVal = str.substring(c + 1, tokenStart) :: retVal
        }
        tokenStart = c
      }
      c -= 1
    }
    // After the loop c is -1, so this adds the leading segment that has no slash before it.
    if (c + 1 < tokenStart) {
      retVal = str.substring(c + 1, tokenStart) :: retVal
    }
    retVal
  }

  def urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

  /**
   * At the first differing byte, returns the difference of the values Utf8.getChar reads from each
   * array at that offset; if all shared bytes match, the shorter array sorts first.
   */
  def compareContents(value: Array[Byte], anotherString: Array[Byte]): Int = {
    var len1 = value.length
    var len2 = anotherString.length
    var lim = Math.min(len1, len2)
    var v1 = value
    var v2 = anotherString

    var k = 0
    while (k < lim) {
      var b1 = v1(k)
      var b2 = v2(k)
      if (b1 != b2) {
        val c1 = Utf8.getChar(v1, k)
        val c2 = Utf8.getChar(v2, k)
        return c1 - c2
      }
      k += 1
    }
    len1 - len2
  }

}
