package com.firebase.util.encoding

/**
 * Base-10 int parsing without exceptions. A valid int is an optional '-' followed by at least one
 * digit, within the Int range; leading zeros are allowed, so "007" parses to 7.
 */
object Ints {
  /**
   * Returned by unsafeTryParseBase10 for strings that are not valid ints. It lies outside the Int
   * range, so isValidInt rejects it.
   */
  private final val INVALID: Long = Long.MinValue

  /**
   * Parses without allocating. Returns the value as a Long, or a value outside the Int range when
   * the string is not a valid int; check the result with isValidInt before using it.
   */
  def unsafeTryParseBase10(s: String): Long = {
    val len = s.length
    val negative = len > 0 && s.charAt(0) == '-'
    var i = if (negative) 1 else 0
    if (i >= len) {
      INVALID
    } else {
      var result = 0L
      while (i < len && result != INVALID) {
        val c = s.charAt(i)
        // Stop accumulating once past the Int range, so long digit strings cannot overflow.
        if (c < '0' || c > '9' || result > Int.MaxValue.toLong + 1) {
          result = INVALID
        } else {
          result = result * 10 + (c - '0')
        }
        i += 1
      }
      if (result == INVALID) INVALID else if (negative) -result else result
    }
  }

  def isValidInt(l: Long): Boolean = l >= Int.MinValue && l <= Int.MaxValue

  def representsValidInt(s: String): Boolean = isValidInt(unsafeTryParseBase10(s))

  def tryParseBase10(s: String): Option[Int] = {
    val l = unsafeTryParseBase10(s)
    if (isValidInt(l)) Some(l.toInt) else None
  }
}
