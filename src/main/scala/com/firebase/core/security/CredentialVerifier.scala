/*
 * Turns an already parsed auth token into the Credentials used for a request. Subclasses implement
 * validateSecurityClaims and call the protected helpers, which build Credentials for a legacy
 * token or for an OpenID token. Both helpers log the attempt to the namespace stats before
 * returning. They mark the result as not a secret, with the stable ruleset label and no admin auth
 * info. The legacy path first rejects revoked simplelogin tokens, returning an Error without
 * logging anything.
 */
package com.firebase.core.security

import com.firebase.core.metadata.RulesetLabel
import com.firebase.core.namespace.{InvalidToken, VisibleOperationFailure}
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.logging.Logging
import com.firebase.util.result.{Error, Result, Value}

abstract class CredentialVerifier extends Logging {

  def validateSecurityClaims(claims: SecurityClaims, authMetadata: AuthMetadata, nsStats: NamespaceStats): Result[VisibleOperationFailure, Credentials]

  protected def getAuthedDataFromLegacyToken(jwt: LegacyToken,
                                             token: AuthToken,
                                             authMetadata: AuthMetadata,
                                             nsStats: NamespaceStats): Result[VisibleOperationFailure, Credentials] = {
    // Tokens of simplelogin users issued within this fixed time range are rejected as revoked
    val isSimpleLoginRevoked = {
      // A missing userId becomes "", so the check is false instead of throwing. Both ends of the
      // issuedAt range are inclusive.
      jwt.userId.getOrElse("").startsWith("simplelogin:") &&
        jwt.issuedAt >= 1437688999 &&
        jwt.issuedAt <= 1437753600
    }
    if (isSimpleLoginRevoked) {
      Error(InvalidToken("Auth token has been revoked."))
    } else {
      // Only tokens that pass the revocation check are counted in the stats.
      logAuthAttempt(jwt, nsStats)

      // The issuing authority records the token's secret. The caller may replace the Stable label
      // afterwards.
      Value(Credentials(token = Some(token.raw),
        data = jwt.authData,
        header = Some(jwt.header),
        adminAccess = jwt.adminAccess,
        isSecret = false,
        issuedAt = jwt.issuedAt,
        notBefore = jwt.notBefore,
        expirationPolicy = jwt.expiration,
        issuingAuthority = Some(SecretAuthority(jwt.secret)),
        debug = jwt.isDebug,
        simulate = jwt.isSimulate,
        rulesetLabel = RulesetLabel.Stable,
        adminAuthInfo = None))
    }
  }

  protected def getAuthedDataFromOpenIdToken(jwt: OpenIdToken,
                                             token: AuthToken,
                                             nsStats: NamespaceStats): Result[VisibleOperationFailure, Credentials] = {
    logAuthAttempt(jwt, nsStats)

    // Built like the legacy case, except that the authority is the token's public key id and there
    // is no revocation check.
    Value(Credentials(token = Some(token.raw),
      data = jwt.authData,
      header = Some(jwt.header),
      adminAccess = jwt.adminAccess,
      isSecret = false,
      issuedAt = jwt.issuedAt,
      notBefore = jwt.notBefore,
      expirationPolicy = jwt.expiration,
      issuingAuthority = Some(PublicKeyAuthority(jwt.publicKeyId)),
      debug = jwt.isDebug,
      simulate = jwt.isSimulate,
      rulesetLabel = RulesetLabel.Stable,
      adminAuthInfo = None))
  }

  /**
   * The first three counters are exclusive, tested in the order simulate, delegated, custom, so a
   * token logs at most one of them. A forge-auth token that is neither simulated nor delegated
   * logs none. Admin is counted separately: a simulated token with adminAccess logs both simulated
   * and admin.
   */
  protected def logAuthAttempt(jwt: JsonWebToken, nsStats: NamespaceStats): Unit = {
    if (jwt.isSimulate) {
      nsStats.logSimulatedAuth()
    } else if (jwt.isDelegatedAuth) {
      nsStats.logDelegatedAuth()
    } else if (!jwt.isForgeAuth){
      nsStats.logCustomAuth()
    }

    if (jwt.adminAccess.isDefined && !jwt.isForgeAuth) {
      nsStats.logAdminAuth()
    }
  }
}
