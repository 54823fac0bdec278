/*
 * Exposes a set of JsonWebKey values through the publicKeys member.
 */
package com.firebase.core.security

trait TokenServiceClient {
  def publicKeys: Set[JsonWebKey]
}
