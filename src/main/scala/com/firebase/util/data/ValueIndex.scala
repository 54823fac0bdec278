/*
 * Pathed index over an empty path, which prints as ".value".
 */
package com.firebase.util.data

object ValueIndex extends PathedIndex(List()) {
  override def toString = ".value"
}
