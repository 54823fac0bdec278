/*
 * Drains the global event audit log into CSV files on a fixed schedule. The background process
 * calls periodic every logIntervalMinutes, and files roll over every fileRotationMinutes through
 * the FileBasedLogger methods. flushLog does the same drain but forces the open file to close.
 * Both paths go through one synchronized method, so a scheduled flush and a manual flush never
 * write at the same time.
 */
package com.firebase.server.stats

import java.nio.file.Paths

import com.firebase.core.namespace.NamespaceSystem
import com.firebase.core.stats.{Event, GlobalStats}
import com.firebase.core.util.Hostname
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.process.PeriodicBackgroundProcess
import com.twitter.conversions.DurationOps._
import com.twitter.util.Duration

object EventAuditLoggerConfig {
  def loadFromFile(file: String): EventAuditLoggerConfig = {
    // If the JSON can't be parsed, get throws here instead of returning a config.
    JSONEncoder.parseFile[EventAuditLoggerConfig](file).get
  }
}

case class EventAuditLoggerConfig(baseDirectory: String,
                                  tempDirectory: String,
                                  logIntervalMinutes: Int,
                                  fileRotationMinutes: Int)

class EventAuditLogger(system: NamespaceSystem,
                       config: EventAuditLoggerConfig,
                       hostname: Hostname)
  extends PeriodicBackgroundProcess("EventLogger", config.logIntervalMinutes.minutes)
    with FileBasedLogger {

  override protected def fileExtension: String = "csv"
  override protected def baseDirectory = Paths.get(config.baseDirectory)
  override protected def tempDirectory = Paths.get(config.tempDirectory)
  override protected def baseFileName: String = s"event-log-${hostname.name}"
  override protected def flushInterval: Duration = config.fileRotationMinutes.minutes

  private def csvField(value: String): String =
    // A value is quoted only if it holds a comma, quote, CR or LF, and inner quotes are doubled;
    // a"b,c becomes "a""b,c", while abc stays the same.
    if (value.exists(c => c == ',' || c == '"' || c == '\n' || c == '\r')) "\"" + value.replace("\"", "\"\"") + "\""
    else value

  // One comma-separated line per event.
  def writeStats(eventLog: Seq[Event]): Unit = {
    for (event <- eventLog) {
      // Fields are written in the order projectNumber, eventId, eventType, flowName, resource,
      // stage, timestamp, and only flowName and resource are escaped.
      writer.write(event.projectNumber)
      writer.write(',')
      writer.write(event.eventId)
      writer.write(',')
      writer.write(event.eventType)
      writer.write(',')
      writer.write(csvField(event.flowName))
      writer.write(',')
      writer.write(csvField(event.resource))
      writer.write(',')
      writer.write(event.stage)
      writer.write(',')
      writer.write(event.timestamp.toString)
      writer.write('\n')
    }
  }

  def flushLog() {
    flushAuditLog(forceClose = true)
  }

  override def periodic() {
    flushAuditLog(forceClose = false)
  }

  def flushAuditLog(forceClose: Boolean) {
    synchronized {
      try {
        // The log is drained only when a file is open; if not, this code leaves the events in
        // GlobalStats for a later run.
        if (openFileMaybe()) {
          val log = GlobalStats.eventAuditLog
          writeStats(log.drain())
        }

        // This runs even when nothing was written, so rotation or a forced close still happens.
        maybeFinishFile(forceClose)
      } catch {
        // Catching every Throwable logs the failure and returns normally, so the periodic process
        // keeps its schedule.
        case t: Throwable => error("Cloud not create event log file", t)
      }
    }
  }
}
