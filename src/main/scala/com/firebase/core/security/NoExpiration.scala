/*
 * Expiration policy for which computeExpiration yields None; Credentials.empty uses this policy.
 */
package com.firebase.core.security

case object NoExpiration extends TokenExpirationPolicy
