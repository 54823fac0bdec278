/*
 * Defines how a fresh credential is obtained, plus an implementation that always succeeds with a
 * credential built from a given token.
 */
package com.firebase.server.security

import com.firebase.core.namespace.gcp.ServiceAccountCredential

import scala.concurrent.duration._
import scala.util.{Success, Try}

trait CredentialExchanger {
  def refresh(): Try[ServiceAccountCredential]
}

case class DummyCredentialExchanger(dummyAccessToken: String) extends CredentialExchanger {
  /**
   * Being a val, the Success is built once, so every call returns the same credential instance.
   */
  override val refresh: Try[ServiceAccountCredential] = Success(DummyServiceAccountCredential(dummyAccessToken))
}

case class DummyServiceAccountCredential(override val accessToken: String) extends ServiceAccountCredential {
  override def expiration: Deadline = Deadline((System.currentTimeMillis() + 60 * 60 * 1000L).milliseconds)
}
