/*
 * Pairs an optional simple hash with an optional compound hash.
 */
package com.firebase.core.namespace

import com.firebase.util.data.CompoundHash

case class ListenHash(simpleHash: Option[String], compoundHash: Option[CompoundHash])

object ListenHash {
  /**
   * Both hashes are None.
   */
  val NONE = ListenHash(None, None)
}
