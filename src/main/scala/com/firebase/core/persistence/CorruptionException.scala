/*
 * CorruptionException can be built from a message with a null cause, or from a Throwable whose
 * toString becomes the message.
 */
package com.firebase.core.persistence

object CorruptionException {
  def apply(message: String) = new CorruptionException(message, null)
  def apply(cause: Throwable) = new CorruptionException(cause.toString, cause)
}

case class CorruptionException(message: String, cause: Throwable) extends RuntimeException(message, cause) with PersistenceException
