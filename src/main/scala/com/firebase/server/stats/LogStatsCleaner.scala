/*
 * Deletes stale stats data on disk. The companion object's `cleanupOldTempStats` removes hidden
 * regular files from the configured directory. Each `periodic` run of the class first runs
 * `cleanUpFiles`, which deletes files past retention, then the oldest remaining files until usage
 * is under `maxDiskUsage`, then old empty hourly directories. It then runs `cleanUpStats`, which
 * purges cleared prefixes from the stats collection. Failures are logged rather than rethrown, so
 * the next period tries again.
 */
package com.firebase.server.stats

import java.io.File
import java.nio.file._
import java.text.SimpleDateFormat
import java.util.Date

import com.firebase.util.logging.Logging
import com.firebase.util.process.PeriodicBackgroundProcess
import com.firebase.util.stats.StatsCollection
import com.google.common.annotations.VisibleForTesting
import com.twitter.util.Time
import org.apache.commons.io.FileUtils
import com.google.common.io.MoreFiles
import scala.collection.JavaConverters._

object LogStatsCleaner extends Logging {

  def cleanupOldTempStats(config: FileLoggerOptions): Unit = {
    val statsDisk = FileSystems.getDefault.getPath(config.path).toFile
    if (!statsDisk.exists()) {
      return
    }

    // This assert is outside the try, so a path that exists but is a plain file fails here instead
    // of being logged.
    assert(statsDisk.isDirectory, "Stats disk must be a directory.")

    try {
      // Only hidden regular files are removed; visible files and subdirectories stay.
      statsDisk.listFiles(file => file.isHidden && file.isFile)
        .foreach(_.delete)
    } catch {
      case t: Throwable =>
        error(s"Could not delete temp stats in ${config.path}", t)
    }
  }
}

class LogStatsCleaner(config: FileLoggerConfig, stats: StatsCollection)
  extends PeriodicBackgroundProcess(config.fileExtension.toUpperCase + "Cleaner", config.period)
  with Logging {

  import com.twitter.conversions.DurationOps._

  /**
   * Gives hour-level suffixes (year/month/day/hour) that `isOldPath` compares against directory
   * paths.
   */
  private[this] val dateFormat = new SimpleDateFormat("yyyy/MM/dd/HH")

  override def periodic(): Unit = {
    // A failure in `cleanUpFiles` skips `cleanUpStats` for this run.
    try {
      cleanUpFiles()
      cleanUpStats()
    } catch {
      case t: Throwable =>
        error(s"Could not clean up ${config.statType} ${config.fileExtension} files", t)
    }
  }

  @VisibleForTesting
  protected def getCutoffDate: Date = {
    new Date(System.currentTimeMillis - config.retention)
  }

  @VisibleForTesting
  protected def currentTime: Time = {
    Time.now
  }

  @VisibleForTesting
  private[stats] def cleanUpFiles(): Unit = {
    val statsPath = FileSystems.getDefault.getPath(config.statsPath,
      config.statType.toString,
      config.hostInfo.thisHost.name)
    val cutoffDate = getCutoffDate

    if (!Files.exists(statsPath)) {
      return
    }

    // Files older than the cutoff date are deleted; if the remaining files still exceed
    // maxDiskUsage, the oldest of them are deleted as well.
    val statsFiles = FileUtils.listFiles(statsPath.toFile, Array(config.fileExtension + ".gz"), true).asScala
    // `isFileNewer` is strict, so a file modified exactly at the cutoff lands in `toDelete`.
    val (filesToKeep, toDelete) = statsFiles.partition { file => FileUtils.isFileNewer(file, cutoffDate) }
    var filesToDelete = toDelete.toList
    var totalSize = filesToKeep.foldLeft(0L) { (sum: Long, file: File) =>
      sum + file.length
    }

    // Example: with a limit of 100 and kept files of 40, 30 and 50 bytes (oldest first), the total
    // is 120, so the 40-byte file is deleted and 80 remains; a total exactly equal to the limit
    // also triggers deletion.
    if (totalSize >= config.maxDiskUsage) {
      val filesList = filesToKeep.toList.sortWith { (f1, f2) => FileUtils.isFileOlder(f1, f2) }
      val it = filesList.iterator
      while (it.hasNext && totalSize >= config.maxDiskUsage) {
        val file = it.next
        filesToDelete ::= file
        totalSize -= file.length
      }
    }

    filesToDelete.foreach { file => Files.deleteIfExists(file.toPath) }

    // Remove empty directories that belong to neither the current nor the previous hour.
    MoreFiles.fileTraverser.depthFirstPreOrder(statsPath).iterator.asScala
      .filter { filePath => Files.isDirectory(filePath) && filePath.toFile.listFiles.isEmpty }
      .filter(dir => isOldPath(dir))
      .foreach { dir => Files.deleteIfExists(dir) }
  }

  private def cleanUpStats(): Unit = {
    stats.purgeClearedPrefixes()
  }

  /**
   * Test whether given path ends with neither the last hour's nor the current hour's date representation.
   */
  private def isOldPath(path: Path): Boolean = {
    // Stripping a trailing slash keeps `endsWith` matching the bare date suffix.
    val pathString = path.toAbsolutePath.toString.stripSuffix("/")
    val now = currentTime
    val hourAgo = now - 1.hour
    val lastHourDatePath = dateFormat.format(hourAgo.toDate)
    val datePath = dateFormat.format(now.toDate)
    !pathString.endsWith(lastHourDatePath) && !pathString.endsWith(datePath)
  }
}
