package com.firebase.core.metadata

case class VersionedProperty[T](version: Long, value: T)
object VersionedProperty {
  /**
   * Drops the version, so differently versioned properties with equal values unwrap identically.
   */
  def unwrapVersion[T](vp: VersionedProperty[T]): T = vp.value
}
