/*
 * Profiler record of one realtime write, holding its path, timings, byte count, optional client
 * and allowed flag.
 */
package com.firebase.core.namespace.profiler

import com.firebase.core.util.ProfilerClientInfo
import com.firebase.util.collections.path.Path

case class LogRealtimePut(path: Path, millis: Long, pendingTime: Long, bytes: Long, client: Option[ProfilerClientInfo], allowed: Boolean) extends LogPathedStat {
  override val name: String = "realtime-write"
}
