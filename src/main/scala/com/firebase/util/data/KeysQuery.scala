/*
 * Pairs an optional start-after key with an optional limit; FULL leaves both unset.
 */
package com.firebase.util.data

case class KeysQuery(startAfter: Option[String], limit: Option[Int])

object KeysQuery {
  final val FULL = KeysQuery(None, None)
}
