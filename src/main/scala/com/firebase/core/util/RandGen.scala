/*
 * Generates random strings drawn only from the 62 ASCII letters and digits, using either a
 * per-instance SecureRandom or the calling thread's ThreadLocalRandom. It also checks whether a
 * string uses only those characters.
 */
package com.firebase.core.util

import java.security.SecureRandom
import java.util.concurrent.ThreadLocalRandom

object RandGen {
  val Default: RandGen = new RandGen

  //  a-z (26 values), 0-9 (10 values), A-Z (26 values), total=62
  private val safeChars = Array('a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
    'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
    'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6',
    '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
    'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
    'V', 'W', 'X', 'Y', 'Z')

  /**
   * Returns true for the empty string, and looks up each character by a linear scan of the
   * 62-entry table.
   */
  def isSafeString(s: String): Boolean = s.forall(safeChars.contains(_))
}

class RandGen {
  import RandGen.safeChars
  private val secureRandomGenerator = new SecureRandom

  // Collect some extra seed:
  secureRandomGenerator.nextLong()

  def getSecureRandomPassword(len: Int): String = {
    val b = new StringBuilder(len)
    for (i <- 0 until len) {
      // nextInt(62) yields 0 to 61, so every table index can be chosen and none is out of range.
      b.append(safeChars(secureRandomGenerator.nextInt(safeChars.size)))
    }
    b.toString()
  }

  def getInsecureRandomString(len: Int): String = {
    val b = new StringBuilder(len)
    for (i <- 0 until len) {
      b.append(safeChars(ThreadLocalRandom.current().nextInt(safeChars.size)))
    }
    b.toString()
  }
}
