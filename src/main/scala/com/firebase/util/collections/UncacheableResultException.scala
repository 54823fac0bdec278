package com.firebase.util.collections

import scala.annotation.tailrec

/**
 * Singleton marker exception; matches walks the cause chain and reports whether this exact
 * instance appears anywhere in it.
 */
object UncacheableResultException extends RuntimeException("We don't cache empty results") {
  @tailrec def matches(t: Throwable): Boolean = {
    if (t eq null) false
    else if (t eq this) true
    else matches(t.getCause)
  }
}
