/*
 * Fixed user-facing messages for validation and request-limit failures. The depth and path-length
 * messages embed limits from ValidateLimits when this object initializes, so changing those limits
 * changes the text.
 */
package com.firebase.util.validate

object ErrorStrings {
  val ERROR_MSG_NODE_EXCEEDS_MAXIMUM = "Value of node exceeded maximum limit."
  /**
   * With MAX_PATH_DEPTH at 32, the message ends "(32).".
   */
  val ERROR_MSG_PATH_DEPTH_EXCEEDS_MAXIMUM = s"Path specified exceeds the maximum depth that can be written (${ValidateLimits.MAX_PATH_DEPTH})."
  /**
   * With MAX_PATH_LENGTH_BYTES at 768, the message ends "(768 bytes).".
   */
  val ERROR_MSG_PATH_LENGTH_EXCEEDS_MAXIMUM = s"Path specified exceeds the maximum length that can be written (${ValidateLimits.MAX_PATH_LENGTH_BYTES} bytes)."
  val ERROR_MSG_DATA_SIZE_EXCEEDS_MAXIMUM = "Data requested exceeds the maximum size that can be accessed with a single request."
  val ERROR_MSG_WRITE_SIZE_EXCEEDS_MAXIMUM = "Data to write exceeds the maximum size that can be modified with a single request."
  val ERROR_MSG_REQUEST_TOO_LONG = "Data request exceeded the maximum allowed time for a single request.  "
  /**
   * Used as the message of the InvalidQueryBoundsException singleton.
   */
  val ERROR_MSG_INVALID_QUERY_BOUNDS = "Cannot use a server value as bounds for a query."
  val ERROR_MSG_EXCEEDS_TRIGGER_MAX_SIZE = "This request would cause a function payload exceeding the maximum size allowed."
  val ERROR_MSG_EXCEEDS_MAX_TRIGGERS_PER_WRITE = "This request would cause too many functions to be triggered."
  val ERROR_MSG_INVALID_PRIORITY = "Invalid type for a .priority path. Expected a string, number, server value or null."
  val ERROR_MSG_TOO_MANY_REQUESTS = "Request rate limit exceeded unable to process request."
}
