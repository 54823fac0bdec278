/*
 * Reads a typed value under a key when auth data is a string-keyed map; for any other auth data,
 * getString yields None and getBoolean yields Some(false).
 */
package com.firebase.core.security

import com.firebase.util.collections._

object AuthDataUtil {
  def getString(authData: Any, key: String): Option[String] = {
    authData match {
      case authData: Map[String, Any] =>
        authData.readString(key)
      case _ =>
        None
    }
  }
  def getBoolean(authData: Any, key: String): Option[Boolean] = {
    authData match {
      case authData: Map[String, Any] =>
        authData.readBoolean(key)
      case _ =>
        Some(false)
    }
  }
}
