/*
 * Defines the operation names that tag profiler events, and a case class holding one event's name,
 * creation time and optional details such as client, path, query set, timing, byte count and
 * permission outcome.
 */
package com.firebase.core.namespace.profiler

import com.fasterxml.jackson.annotation.JsonInclude
import com.firebase.core.util.ProfilerClientInfo
import com.firebase.core.namespace.view.QuerySet
import com.firebase.util.collections.path.Path

object VisibleProfilerOperationName {
  /**
   * This alias is just String, so the compiler accepts any string where an operation name is
   * expected; the constants below are plain Strings too.
   */
  type ProfilerOperationName = String

  /**
   * Names are lowercase and hyphenated, grouped by a prefix for the kind of access.
   */
  val CONCURRENT_CONNECT = "concurrent-connect"
  val CONCURRENT_DISCONNECT = "concurrent-disconnect"

  val REALTIME_READ = "realtime-read"
  val REALTIME_WRITE = "realtime-write"
  val REALTIME_TRANSACTION = "realtime-transaction"
  val REALTIME_UPDATE = "realtime-update"

  val LISTENER_LISTEN = "listener-listen"
  val LISTENER_BROADCAST = "listener-broadcast"
  val LISTENER_UNLISTEN = "listener-unlisten"

  val REST_READ = "rest-read"
  val REST_WRITE = "rest-write"
  val REST_TRANSACTION = "rest-transaction"
  val REST_UPDATE = "rest-update"

  val ON_DISCONNECT_PUT = "on-disconnect-put"
  val ON_DISCONNECT_UPDATE = "on-disconnect-update"
  val ON_DISCONNECT_CANCEL = "on-disconnect-cancel"

  val RUN_ON_DISCONNECT = "run-on-disconnect"
}

/**
 * The timestamp default runs on each construction that omits it, while copy keeps the old value;
 * NON_EMPTY asks Jackson to leave out empty values when serializing.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
case class VisibleProfilerEvent(
                                name: String,
                                timestamp: Long = System.currentTimeMillis(),
                                client: Option[ProfilerClientInfo] = None,
                                path: Option[Path] = None,
                                querySet: Option[QuerySet]= None,
                                unIndexed: Option[Boolean] = None,
                                pendingTime: Option[Long] = None,

                                millis: Option[Long] = None,
                                bytes: Option[Long] = None,
                                allowed: Option[Boolean] = None,
                                clientsUpdated: Option[Int] = None
                              )
