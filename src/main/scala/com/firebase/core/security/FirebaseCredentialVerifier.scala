/*
 * Resolves a request's security claims into Credentials. A missing token gives empty credentials,
 * and a GCloud token is converted directly. A raw string equal to a namespace secret gives secret
 * credentials. Any other raw string is parsed as a namespace JWT and handed to the legacy or
 * OpenID helper.
 */
package com.firebase.core.security

import com.firebase.core.metadata.RulesetLabel
import com.firebase.core.namespace.VisibleOperationFailure
import com.firebase.core.stats.NamespaceStats
import com.firebase.util.result.{Error, Result, Value}

object FirebaseCredentialVerifier extends CredentialVerifier {

  def validateSecurityClaims(claims: SecurityClaims, authMetadata: AuthMetadata, nsStats: NamespaceStats): Result[VisibleOperationFailure, Credentials] = {
    val result = claims.authToken match {
      case None => Value(Credentials.empty)
      case Some(token) => token match {
        case tokenContainer:JwtOrSecret => {
          val jwtString = tokenContainer.raw
          // The secret lookup comes before JWT parsing, so a string that matches a secret is never
          // parsed as a token.
          if (authMetadata.secrets.contains(jwtString)) {
            nsStats.logSecretAuth()
            Value(Credentials.fromSecret(jwtString))
          } else {
              JsonWebToken.parseAndValidateNamespaceToken(jwtString, authMetadata) match {
                case Value(jwt:LegacyToken) => getAuthedDataFromLegacyToken(jwt, token, authMetadata, nsStats)
                case Value(jwt:OpenIdToken) => getAuthedDataFromOpenIdToken(jwt, token, nsStats)
                // Only a failed parse is counted as a failed auth.
                case Error(reason) => {
                  nsStats.logFailedAuth()
                  Error(reason)
                }
              }
          }
        }
        case tokenContainer:GCloudToken => {
          Value(Credentials.fromGCloudCredentials(tokenContainer))
        }
      }
    }
    // This overwrites the label the helpers set. An Error passes through unchanged.
    result.map(_.copy(rulesetLabel = claims.ruleset.getOrElse(RulesetLabel.Stable)))
  }

}
