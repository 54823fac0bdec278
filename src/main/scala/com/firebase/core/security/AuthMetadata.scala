package com.firebase.core.security

/**
 * Secrets are compared by exact string equality with the raw token value.
 */
case class AuthMetadata(name: String,
                        secrets: Set[String],
                        keys: Set[JsonWebKey],
                        audience: Option[String],
                        /** How long auth tokens for this namespace last */
                        sessionLengthSeconds: Long)
