package com.firebase.core.metadata

import scala.language.implicitConversions

case class VersionedProperty[T](version: Long, value: T)
object VersionedProperty {
  /**
   * Drops the version, so differently versioned properties with equal values unwrap identically.
   * Implicit, so a property can be used where its value is expected.
   */
  implicit def unwrapVersion[T](vp: VersionedProperty[T]): T = vp.value
}
