package com.firebase.core.logs

/**
 * The method a data access log entry names; each profiler operation maps to one of these.
 */
object DataAccessMethodName extends Enumeration {
  val CONNECT, DISCONNECT, GET, SET, UPDATE, TRANSACTION, LISTEN, UNLISTEN, BROADCAST,
    ON_DISCONNECT_SET, ON_DISCONNECT_UPDATE, ON_DISCONNECT_CANCEL, RUN_ON_DISCONNECT, UNKNOWN = Value
}
