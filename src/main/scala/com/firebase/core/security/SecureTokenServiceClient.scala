/*
 * Token service client that also exposes a set of public JSON web keys.
 */
package com.firebase.core.security

trait SecureTokenServiceClient extends TokenServiceClient {
  def publicKeys: Set[JsonWebKey]
}
