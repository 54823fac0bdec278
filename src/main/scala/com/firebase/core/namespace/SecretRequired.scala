/*
 * Deprecated mixin that makes admin messages require a secret, plus an auth config upload message
 * whose create rejects configs of 104857 characters or more.
 */
package com.firebase.core.namespace

import com.firebase.util.result.{Error, Result, Value}

@Deprecated
trait SecretRequired { this: AdminMessage =>
  override def requiresSecret = true
}

case class UpdateAuthConfig private (authConfig: String) extends SuperUserMessage with SecretRequired with AdminMessage {
  override val name = "auth_config_upload"
}

object UpdateAuthConfig {
  private val maxLength = 104857

  def create(authConfig: String): Result[InvalidParameters, UpdateAuthConfig] = {
    // The comparison is strict, so a config of exactly maxLength characters returns Error.
    if (authConfig.length < maxLength) Value(new UpdateAuthConfig(authConfig))
    else Error(InvalidParameters(s"Auth config is bigger than the limit of $maxLength"))
  }
}
