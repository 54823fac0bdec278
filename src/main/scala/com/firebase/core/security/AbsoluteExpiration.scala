/*
 * Expiration policy that carries one fixed Long expiry value, compared by value.
 */
package com.firebase.core.security

case class AbsoluteExpiration(expires: Long) extends TokenExpirationPolicy
