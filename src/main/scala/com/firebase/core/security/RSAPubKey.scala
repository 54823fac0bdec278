/*
 * RSA public key JsonWebKey with decoded modulus n and exponent e.
 */
package com.firebase.core.security

case class RSAPubKey(keyId: Option[String], keyType: String, n: BigInt, e: BigInt) extends JsonWebKey
