/*
 * Defines exactly three namespace statuses; sealing lets compilers check matches over them for
 * exhaustiveness.
 */
package com.firebase.core.namespace

sealed trait Status
object Status {
  case object Active extends Status
  case object Reset extends Status
  case object Shutdown extends Status
}
