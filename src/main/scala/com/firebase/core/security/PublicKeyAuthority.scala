/*
 * TokenAuthority variant identified only by a key id string, compared by value.
 */
package com.firebase.core.security

case class PublicKeyAuthority(keyId: String) extends TokenAuthority
