package com.firebase.util.logging

/**
 * Utility class for managing error conditions.
 *
 */
class ErrorCondition {

  /**
   * Each change swaps in a new immutable map while holding this object's lock.
   */
  var outstandingErrors: Map[ErrorToken, String] = Map.empty

  /**
   * Records an error in this ErrorCondition
   *
   * @param errorToken The source of the error
   * @param error the error description to store
   */
  def add(errorToken: ErrorToken, error: String) = this.synchronized {
    // A second add for the same token replaces its earlier message.
    outstandingErrors += (errorToken -> error)
  }

  def clearError(token: ErrorToken) = this.synchronized {
    outstandingErrors -= token
  }

}
