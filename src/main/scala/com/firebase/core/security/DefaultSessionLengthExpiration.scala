/*
 * Expiration policy under which computeExpiration returns issuedAt plus the given session length.
 */
package com.firebase.core.security

case object DefaultSessionLengthExpiration extends TokenExpirationPolicy
