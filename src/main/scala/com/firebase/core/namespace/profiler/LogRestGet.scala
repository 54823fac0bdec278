/*
 * Profiler record of one REST read; unlike the write and update records, it also carries the
 * QuerySet the read used.
 */
package com.firebase.core.namespace.profiler

import com.firebase.core.namespace.view.QuerySet
import com.firebase.core.util.ProfilerClientInfo
import com.firebase.util.collections.path.Path

case class LogRestGet(path: Path, querySet: QuerySet, millis: Long, pendingTime: Long,
                      bytes: Long, client: Option[ProfilerClientInfo], allowed: Boolean) extends LogPathedStat {
  override val name: String = "rest-read"
}
