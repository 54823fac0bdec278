/*
 * Pair of fallible conversions between a value and bytes, passed to queue factories.
 */
package com.firebase.core.persistence.service

import scala.util.Try

case class DurableSerializers[Argument](
  encoder: Argument => Try[Array[Byte]],
  decoder: Array[Byte] => Try[Argument])
