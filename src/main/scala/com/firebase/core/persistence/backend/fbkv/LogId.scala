package com.firebase.core.persistence.backend.fbkv

/**
 * Position of one entry in a namespace's replicated log: the term that wrote it and its index.
 */
case class LogId(term: Long, index: Long)

object LogId {
  /** Before the first entry of an empty log. */
  val Nil = LogId(0L, 0L)
}
