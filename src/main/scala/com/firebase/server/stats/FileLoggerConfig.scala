/*
 * Declares the settings a file-based stats logger reads: timing, output location and naming, host,
 * stat type, disk limits and file extension.
 */
package com.firebase.server.stats

import com.firebase.core.util.HostInfo
import com.twitter.util.Duration

trait FileLoggerConfig {
  def period: Duration
  def flushInterval: Duration
  def gaugeRefreshTime: Duration
  def statsPath: String
  def hostInfo: HostInfo
  def statBucket: String
  def statType: StatType
  def maxDiskUsage: Long
  def retention: Long
  def fileExtension: String
}
