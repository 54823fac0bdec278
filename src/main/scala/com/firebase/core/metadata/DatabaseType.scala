/*
 * Closed set of two database types, each with a constructor name that is not exposed as a field.
 */
package com.firebase.core.metadata

sealed abstract class DatabaseType(name: String)

object DatabaseType {

  case object Secondary extends DatabaseType("secondary")

  case object Internal extends DatabaseType("internal")
}
