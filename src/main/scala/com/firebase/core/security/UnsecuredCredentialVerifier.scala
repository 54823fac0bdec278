package com.firebase.core.security

import com.firebase.core.stats.NamespaceStats
import com.firebase.core.namespace.{InvalidToken, VisibleOperationFailure}
import com.firebase.util.collections._
import com.firebase.util.result._

/**
  * Emulator doesn't verify keys, but still needs to parse out authmetadata.secrets and namespace tokens
  */
object UnsecuredCredentialVerifier extends CredentialVerifier {
  override def validateSecurityClaims(claims: SecurityClaims,
                                      authMetadata: AuthMetadata,
                                      nsStats: NamespaceStats): Result[VisibleOperationFailure, Credentials] = {
    claims.authToken match {
      // A request with no auth token gets empty credentials rather than an error.
      case None => Value(Credentials.empty)
      case Some(token) =>
        token match {
          case JwtOrSecret(jwtString) =>
            // The token is either a JWT or an API Secret
            if (authMetadata.secrets.contains(jwtString)) {
              // If it's an API Secret, simply confirm that the secret belongs to the Namespace, and return Credentials
              Value(Credentials.fromSecret(jwtString))
            } else {
              // A string that is not one of this namespace's secrets must parse as a token.
              parseAndValidateNamespaceToken(jwtString) match {
                case Value(jwt: OpenIdToken) =>
                  getAuthedDataFromOpenIdToken(jwt, token, nsStats)
                // Legacy tokens are rejected here even when they parse.
                case Value(jwt: LegacyToken) =>
                  Error(InvalidToken("emulator does not support legacy tokens"))
                case Error(reason) => Error(reason)
              }
            }
          // GCloud tokens become credentials directly, with no check in this method.
          case gcloud: GCloudToken => Value(Credentials.fromGCloudCredentials(gcloud))
        }
    }
  }

  def parseAndValidateNamespaceToken(token: String): Result[VisibleOperationFailure, JsonWebToken] = {
    for {
      // A string that cannot be parsed becomes InvalidToken with a fixed message.
      jwtData <- JsonWebToken.parse(token).orError[VisibleOperationFailure](InvalidToken("Could not parse auth token."))
      jsonWebToken <- validateNamespaceToken(jwtData)
    } yield jsonWebToken
  }

  /**
   * Every token is validated as an emulator OpenID token; there is no other branch.
   */
  private def validateNamespaceToken(jwtData: JsonWebToken.Data): Result[VisibleOperationFailure, JsonWebToken] = {
    validateFakeOpenIdToken(jwtData)
  }

  /**
    * Validates an emulator token, which is an unsecured Json Web Token with Firebase Auth Payload
    * fields embedded inside. Only the "iat" claim is required, and the resulting token never expires.
    */
  private def validateFakeOpenIdToken(jwtData: JsonWebToken.Data): Result[VisibleOperationFailure, OpenIdToken] = {
    // The result never expires, and the key id falls back to empty when the header has no kid.
    for {
      // "iat" is the only required claim; without it the token is InvalidToken.
      issuedAt <- jwtData.payload.readLong("iat").orError[VisibleOperationFailure](InvalidToken("Missing claim 'iat' in auth token."))
      authData <- JsonWebToken.buildOpenIdAuthData(jwtData)
    } yield OpenIdToken(issuedAt, NoExpiration, None, authData, jwtData.header, jwtData.header.kid.getOrElse(""))
  }
}
