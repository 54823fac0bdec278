/*
 * Holds a validated shared-secret token and the secret that matched its MAC. userId and the forge
 * and delegated flags read authData through AuthDataUtil, so they are false or None unless
 * authData is a map holding those keys.
 */
package com.firebase.core.security

case class LegacyToken(issuedAt: Long,
                       expiration: TokenExpirationPolicy,
                       notBefore: Option[Long],
                       adminAccess: Option[AdminAccess],
                       isDebug: Boolean,
                       isSimulate: Boolean,
                       authData: Any,
                       header: JsonWebToken.Header,
                       secret: String)
  extends JsonWebToken {

  def userId: Option[String] = AuthDataUtil.getString(authData, "uid")

  def isForgeAuth: Boolean = AuthDataUtil.getBoolean(authData, "forge").getOrElse(false)

  def isDelegatedAuth: Boolean = {
    AuthDataUtil.getString(authData, "uid").isDefined && AuthDataUtil.getString(authData, "provider").isDefined
  }
}
