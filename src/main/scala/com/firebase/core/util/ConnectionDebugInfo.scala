package com.firebase.core.util

/** Flat data structure describing a single connection, for debugging.
  */
case class ConnectionDebugInfo(ip: String,
                               userAgent: String,
                               ageInMinutes: Long,
                               numListens: Int,
                               isAuthenticated: Boolean)
