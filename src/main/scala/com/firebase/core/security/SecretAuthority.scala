/*
 * TokenAuthority variant holding one secret string; two instances are equal when their secrets
 * match.
 */
package com.firebase.core.security

case class SecretAuthority(secret: String) extends TokenAuthority
