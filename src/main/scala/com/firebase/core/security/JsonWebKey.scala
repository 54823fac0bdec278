/*
 * Turns an Encoded key description into a typed JsonWebKey: parse accepts only keyType exactly
 * "RSA", needs both modulus and exponent, Base64-decodes each to an integer and builds an
 * RSAPubKey; algorithm and use are ignored, and any other case yields None.
 */
package com.firebase.core.security

import java.nio.charset.StandardCharsets

import org.apache.commons.codec.binary.Base64

import scala.util.Try

trait JsonWebKey {
  def keyId: Option[String]
}
object JsonWebKey {

  case class Encoded(keyType: String,
                     algorithm: String,
                     keyId: Option[String],
                     use: Option[String],
                     rsaModulus: Option[String],
                     rsaExponent: Option[String])

  def parse(key: Encoded): Option[JsonWebKey] = {
    key.keyType match {
      case "RSA" =>
        for {
          modulusBase64  <- key.rsaModulus
          exponentBase64 <- key.rsaExponent
          // A failed decode becomes None instead of throwing, so one malformed key string gives no
          // key.
          modulus        <- Try(Base64.decodeInteger(modulusBase64.getBytes(StandardCharsets.UTF_8))).toOption
          exponent       <- Try(Base64.decodeInteger(exponentBase64.getBytes(StandardCharsets.UTF_8))).toOption
        } yield RSAPubKey(key.keyId, key.keyType, modulus, exponent)
      case _ =>
        None
    }
  }

}
