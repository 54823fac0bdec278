/*
 * Holds a validated public-key token and the key ID that verified it. Its admin, debug, simulate,
 * forge and delegated flags are fixed off, so it never grants admin access.
 */
package com.firebase.core.security

case class OpenIdToken(issuedAt: Long,
                       expiration: TokenExpirationPolicy,
                       notBefore: Option[Long],
                       authData: Any,
                       header: JsonWebToken.Header,
                       publicKeyId: String)
  extends JsonWebToken {

  def adminAccess: Option[AdminAccess] = None

  def isDebug: Boolean = false

  def isSimulate: Boolean = false

  def isForgeAuth: Boolean = false

  def isDelegatedAuth: Boolean = false
}
