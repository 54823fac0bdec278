package com.firebase.core.security

/**
  * Helpers for JWK Sets.
  */
object JwkSet {
  /**
   * Typed explicitly so it fits where Set[JsonWebKey] is expected, since Set is invariant.
   */
  val empty = Set[JsonWebKey]()
}
