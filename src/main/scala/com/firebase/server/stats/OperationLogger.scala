/*
 * Drains the global operation log into per-host JSON log files at a fixed interval.
 * OperationLoggerConfig is read from a JSON file, ignoring unknown keys, and supplies the
 * directories, the tick interval and the rotation interval. OperationLogger runs periodic on each
 * tick without forcing, while flushLog forces the current file to be finished. A failed entry is
 * counted and logged at most once per ten seconds, and any other failure is logged with its stack
 * trace and swallowed.
 */
package com.firebase.server.stats

import java.nio.file.Paths

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.firebase.core.stats.GlobalStats
import com.firebase.core.util.Hostname
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.process.PeriodicBackgroundProcess
import com.twitter.util.Duration
import org.apache.commons.lang.exception.ExceptionUtils

import scala.concurrent.duration._

object OperationLoggerConfig {
  def loadFromFile(file: String): OperationLoggerConfig = {
    // Calls get on the parse result, so a failed parse surfaces as an exception here.
    JSONEncoder.parseFile[OperationLoggerConfig](file).get
  }
}

@JsonIgnoreProperties(ignoreUnknown = true)
case class OperationLoggerConfig(pendingAuthPrincipalEmail: String,
                                 thirdPartyPrincipalEmail: String,
                                 secretAuthPrincipalEmail: String,
                                 noAuthPrincipalEmail: String,
                                 serviceName: String,
                                 baseDirectory: String,
                                 tempDirectory: String,
                                 logIntervalMillis: Long,
                                 fileRotationMillis: Long) {
}

class OperationLogger(config: OperationLoggerConfig, hostname: Hostname)
  extends PeriodicBackgroundProcess("OperationLogger", Duration.fromMilliseconds(config.logIntervalMillis)) {

  /**
   * For host "a1" the files go under baseDirectory/a1, staged in tempDirectory, with the prefix
   * "operation-log-a1".
   */
  val writer: IFileBasedLogger = new FileBasedLogger(Paths.get(config.baseDirectory, hostname.name),
    Paths.get(config.tempDirectory),
    "operation-log-" + hostname.name,
    Duration.fromMilliseconds(config.fileRotationMillis))

  def writeLogs(force: Boolean = false): Unit = {
    // The count check means openFileMaybe runs only when entries are queued; if it returns false
    // the entries stay queued for a later tick.
    if (GlobalStats.operationLog.count > 0 && writer.openFileMaybe()) {
      for (op <- GlobalStats.operationLog.drain()) {
        try {
          writer.writeJson(DataAccessLogExportUtils.toLog(config, op),
            (json: String) => op.nsStats.logLogWriteBytes(json.length))
          op.nsStats.logLogWriteSuccess()
        } catch {
          case e: Throwable =>
            // Rate-limited so a failing writer does not flood the log
            GlobalStats.doOncePer(10.second, {
              error(s"error writing data access log $op", e)
            }, "IzYJ2O3bgcg88ecG7vCcohwcinU=")
            op.nsStats.logLogWriteFailed()
        }
      }
    }
    // Runs even when nothing was written, so a forced flush or rotation still reaches the writer.
    writer.maybeFinishFile(force)
  }

  def flushLog() {
    flushOperationLog(forceClose = true)
  }

  override def periodic() {
    flushOperationLog(forceClose = false)
  }

  private def flushOperationLog(forceClose: Boolean) {
    try {
      // Catches everything, so neither a periodic tick nor a flushLog caller sees an exception.
      writeLogs(forceClose)
    } catch {
      case t: Throwable =>
        error("Could not write operation logs to disk:\n\n" + ExceptionUtils.getStackTrace(t) + "\n\n" + t.getMessage)
    }
  }
}
