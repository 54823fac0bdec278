/*
 * Profiler record of one REST write; its "rest-write" name sets it apart from the "realtime-write"
 * record.
 */
package com.firebase.core.namespace.profiler

import com.firebase.core.util.ProfilerClientInfo
import com.firebase.util.collections.path.Path

case class LogRestPut(path: Path, millis: Long, pendingTime: Long, bytes: Long, client: Option[ProfilerClientInfo], allowed: Boolean) extends LogPathedStat {
  override val name: String = "rest-write"
}
