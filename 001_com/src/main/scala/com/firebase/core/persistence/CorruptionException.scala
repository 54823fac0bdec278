package com.firebase.core.persistence

/**
 * Both message and cause go to RuntimeException, so getCause returns cause.
 */
case class CorruptionException(message: String, cause: Throwable) extends RuntimeException(message, cause) with PersistenceException

object CorruptionException {
  /** Wraps the cause, using its toString as the message. */
  def apply(cause: Throwable):CorruptionException = CorruptionException(cause.toString, cause)
}
