/*
 * Profiler record of one REST update, with the same fields as the REST write record but named
 * "rest-update".
 */
package com.firebase.core.namespace.profiler

import com.firebase.core.util.ProfilerClientInfo
import com.firebase.util.collections.path.Path

case class LogRestUpdate(path: Path, millis: Long, pendingTime: Long, bytes: Long, client: Option[ProfilerClientInfo], allowed: Boolean) extends LogPathedStat {
  override val name: String = "rest-update"
}
