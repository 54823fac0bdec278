/*
 * Holds every FileLoggerConfig setting as a case-class field and fixes the extension for JSON stat
 * files.
 */
package com.firebase.server.stats

import com.firebase.core.util.HostInfo
import com.twitter.util.Duration

case class JSONLoggerConfig(period: Duration,
                            flushInterval: Duration,
                            gaugeRefreshTime: Duration,
                            statsPath: String,
                            hostInfo: HostInfo,
                            statBucket: String,
                            statType: StatType,
                            maxDiskUsage: Long,
                            retention: Long) extends FileLoggerConfig {
  /**
   * A fixed member, not a constructor parameter, so every instance uses "json".
   */
  override val fileExtension: String = "json"
}
