/*
 * A single shared exception instance with a fixed too-large-payload message.
 */
package com.firebase.util.validate

object MaximumPayloadSizeException
  extends Exception("The specified payload is too large, please request a location with less data.")
