/*
 * Maps profiler operation names to the method names used in data access log entries. It also gives
 * the names of the two permissions that rule results record for reads and writes.
 */
package com.firebase.core.logs

import com.firebase.core.namespace.profiler.VisibleProfilerOperationName._
import com.firebase.core.security.Permissions

object DataAccessLoggingUtils {
  /**
   * Permissions recorded in rule results; reads need the first, writes the second.
   */
  val PERMISSION_DATA_GET: String = Permissions.DATA_GET.name
  val PERMISSION_DATA_UPDATE: String = Permissions.DATA_UPDATE.name

  /**
   * Realtime and REST operations of the same kind map to the same method. Unknown names give
   * UNKNOWN.
   */
  def toMethod(name: ProfilerOperationName): DataAccessMethodName.Value = name match {
    case CONCURRENT_CONNECT                      => DataAccessMethodName.CONNECT
    case CONCURRENT_DISCONNECT                   => DataAccessMethodName.DISCONNECT
    case REALTIME_READ | REST_READ               => DataAccessMethodName.GET
    case REALTIME_WRITE | REST_WRITE             => DataAccessMethodName.SET
    case REALTIME_UPDATE | REST_UPDATE           => DataAccessMethodName.UPDATE
    case REALTIME_TRANSACTION | REST_TRANSACTION => DataAccessMethodName.TRANSACTION
    case LISTENER_LISTEN                         => DataAccessMethodName.LISTEN
    case LISTENER_UNLISTEN                       => DataAccessMethodName.UNLISTEN
    case LISTENER_BROADCAST                      => DataAccessMethodName.BROADCAST
    // ON_DISCONNECT_PUT is logged as ON_DISCONNECT_SET, which lines up with the SET that
    // REALTIME_WRITE and REST_WRITE map to.
    case ON_DISCONNECT_PUT                       => DataAccessMethodName.ON_DISCONNECT_SET
    case ON_DISCONNECT_UPDATE                    => DataAccessMethodName.ON_DISCONNECT_UPDATE
    case ON_DISCONNECT_CANCEL                    => DataAccessMethodName.ON_DISCONNECT_CANCEL
    case RUN_ON_DISCONNECT                       => DataAccessMethodName.RUN_ON_DISCONNECT
    // The wildcard catches every other profiler name. A new operation without its own case here is
    // logged as UNKNOWN and does not throw a MatchError.
    case _                                       => DataAccessMethodName.UNKNOWN
  }
}
