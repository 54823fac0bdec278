package com.firebase.core.namespace.gcp

import java.security.PrivateKey

import scala.concurrent.duration._
import com.firebase.util.time._

object OAuthScopes {

  /**
   * A plain alias, so any String is accepted where a scope is expected.
   */
  type OAuthScope = String

  /**
    * @see `https://www.googleapis.com/auth/userinfo.email`
    */
  final val EMAIL = "https://www.googleapis.com/auth/userinfo.email"

  /**
    * @see `https://www.googleapis.com/auth/cloud-platform`
    */
  final val CLOUD_PLATFORM = "https://www.googleapis.com/auth/cloud-platform"

}

trait ServiceAccountCredential {
  def expiration: Deadline
  def accessToken: String
  /**
   * Recomputed from the deadline on every call, so successive reads shrink as the deadline
   * approaches.
   */
  final def timeLeft: FiniteDuration = expiration.timeLeftInMillis
}

case class GoogleServiceAccountCredential(expiration: Deadline, accessToken: String) extends ServiceAccountCredential

/**
 * A service account that signs its own token requests: the account email and its private key.
 */
case class GCPServiceAccount(clientEmail: String, privateKey: PrivateKey)
