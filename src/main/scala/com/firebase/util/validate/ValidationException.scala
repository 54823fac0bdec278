package com.firebase.util.validate

/**
 * Thrown when something invalid is found during validation
 */
class ValidationException(msg: String, cause: Throwable)
  extends IllegalArgumentException(msg, cause) {

  /**
   * A null cause means the exception has no cause.
   */
  def this(msg: String) = this(msg, null)

  /**
   * Both message and cause are null.
   */
  def this() = this(null, null)
}
