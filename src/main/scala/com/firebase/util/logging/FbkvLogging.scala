/*
 * Holds one fixed logger name string as a constant in a singleton object.
 */
package com.firebase.util.logging

object FbkvLogging {
  val loggerName = "com.firebase.core.persistence.backend.fbkv"
}
