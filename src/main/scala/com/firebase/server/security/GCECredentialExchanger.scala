package com.firebase.server.security

import com.firebase.core.namespace.gcp.{
  GoogleServiceAccountCredential,
  ServiceAccountCredential
}
import com.firebase.core.namespace.gcp.OAuthScopes.OAuthScope
import com.firebase.util.logging.Logging
import com.firebase.util.time._
import com.google.auth.oauth2.{
  ComputeEngineCredentials,
  ImpersonatedCredentials,
  OAuth2Credentials
}

import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * CredentialExchanger for Google Compute Engine servers that use service accounts.
 *
 * @param oauthCredentials google-auth credentials object.
 */
case class GCECredentialExchanger(oauthCredentials: OAuth2Credentials)
    extends CredentialExchanger
    with Logging {

  /**
   * Request a new Oauth Access Token for the service and account that are associated with the
   * CredentialExchanger.
   *
   * @return new service account credential
   */
  override def refresh(): Try[ServiceAccountCredential] = {
    // refreshAccessToken can throw (for example IOException when the token endpoint fails), so the
    // failure comes back as a Failure instead of escaping.
    Try {
      val accessToken = oauthCredentials.refreshAccessToken()
      GoogleServiceAccountCredential(
        accessToken.getExpirationTime.deadline,
        accessToken.getTokenValue
      )
    }
  }

}

object GCECredentialExchanger {
  var testAccessToken: Option[String] = None

  /**
   * Creates exchanger to administer own service account.
   *
   * @return exchanger for local service account
   */
  def get: CredentialExchanger = {
    // While a test token is set, a DummyCredentialExchanger over that token is returned and
    // Compute Engine credentials are never created.
    testAccessToken.map(DummyCredentialExchanger)
      .getOrElse(GCECredentialExchanger(ComputeEngineCredentials.create()))
  }

  /**
   * Creates impersonator exchanger to act as another service account with different scopes.
   *
   * @param targetServiceAccount Service account email to impersonate.
   * @param scopes Google OAuth scopes to grant the impersonated credentials.
   */
  def impersonate(targetServiceAccount: String,
                  scopes: Set[OAuthScope]): CredentialExchanger = {
    val scopeList = scopes.map(_.toString).toList.asJava
    // The source credentials get the same scopes. With no delegate chain, the target account is
    // impersonated directly. Lifetime: 30 minutes = 1800 seconds.
    val imCreds = ImpersonatedCredentials.create(
      ComputeEngineCredentials.create().createScoped(scopeList),
      targetServiceAccount,
      null,
      scopeList,
      FiniteDuration(30, TimeUnit.MINUTES).toSeconds.toInt
    )
    GCECredentialExchanger(imCreds)
  }
}
