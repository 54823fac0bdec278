package com.firebase.core.security

/**
  * Common security helpers
  */
object SecurityHelpers {
  /**
    * Securely compares two strings.
    *
    * @param a First string
    * @param b Second string
    * @return true if equal; false otherwise
    */
  def secureCompare(a: String, b: String): Boolean = {
    // Null never compares equal, not even to another null.
    if ((a eq null) || (b eq null)) return false

    val aLength = a.length()
    val bLength = b.length()
    if (aLength != bLength) return false

    var isEqual = true
    val aArray = a.toCharArray
    val bArray = b.toCharArray
    // Every index is visited with no early exit, so the time taken does not depend on where the
    // first mismatch is.
    for (i <- 0 until aArray.length) {
      if (aArray(i) != bArray(i)) isEqual = false
    }

    isEqual
  }

  /**
    * Securely compares two byte arrays.
    *
    * @param a First byte array
    * @param b Second byte array
    * @return true if equal; false otherwise
    */
  def secureCompare(a: Array[Byte], b: Array[Byte]): Boolean = {
    if ((a eq null) || (b eq null)) return false

    val aLength = a.length
    val bLength = b.length
    if (aLength != bLength) return false

    var isEqual = true
    // Same full-length scan as the String overload.
    for (i <- 0 until a.length) {
      if (a(i) != b(i)) isEqual = false
    }

    isEqual
  }
}
