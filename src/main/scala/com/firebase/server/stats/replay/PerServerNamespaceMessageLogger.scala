/*
 * Every tick, takes the per-namespace message logs flushed from GlobalStats and appends each
 * snapshot to an operations log file under defaultBaseDir/<namespace>. A new or empty file first
 * gets a JSON header of the namespace's rules and triggers, then one "actorRef,json" line per
 * message. A namespace leaves currentBatch only after its write succeeds. A failed write is
 * truncated back to the file's prior length and retried on later ticks before any new logs are
 * flushed.
 */
package com.firebase.server.stats.replay

import java.io.{ File, PrintWriter, RandomAccessFile }
import java.nio.file.{ Path, Paths }

import akka.actor.ActorRef

import com.firebase.core.metadata.{ NamespaceMetadata, NamespaceUpdateOptions }
import com.firebase.core.namespace.NamespaceEnvelope
import com.firebase.core.stats.GlobalStats
import com.firebase.core.stats.replay.ActorMessageLogSnapshot
import com.firebase.core.util.Hostname
import com.firebase.server.stats.SingleFileBasedLogger
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.process.PeriodicBackgroundProcess

import com.twitter.conversions.DurationOps._
import com.twitter.util.Duration

class PerServerNamespaceMessageLogger(hostname: Hostname, duration: Duration = 10.seconds)
    extends PeriodicBackgroundProcess("NamespaceMessageLogger", duration)
    with SingleFileBasedLogger {

  import PerServerNamespaceMessageLogger._

  /**
   * Namespaces still waiting to be written. While this holds any entry, no new logs are pulled
   * from GlobalStats.
   */
  private var currentBatch = Map.empty[String, ActorMessageLogSnapshot[NamespaceEnvelope]]

  val encoder: JSONEncoder = ReplayJsonEncoder()

  override val appendToFile: Boolean = true

  private def writeStats(writer: PrintWriter,
                         log: Seq[(ActorRef, NamespaceEnvelope)]): Unit = {
    log.foreach {
      case (ref, env) =>
        try {
          writer.write(ref.toString)
          writer.write(',')
          writer.write(encoder.render(env).get)
          writer.write('\n')
        } catch {
          // Any failure, including an envelope that fails to render, is rethrown with the envelope
          // so periodic can roll the file back.
          case err: Throwable => throw new Exception(s"Error writing env $env: $err")
        }
    }
  }

  private def writeHeaders(writer: PrintWriter, md: NamespaceMetadata): Unit = {
    writer.write(encoder.render(Header(md)).get)
    writer.write('\n')
  }

  override def periodic(): Unit = {

    // If we've previously failed to write a batch, don't overwrite it - just retry that batch
    if (currentBatch.isEmpty) currentBatch = GlobalStats.flushMessageLogs()

    currentBatch.foreach {
      case (ns, snap) =>
        val baseDir = defaultBaseDir.resolve(ns)
        val filename = s"operations-log-${hostname.name}-${snap.id.ts}"
        val file = new File(baseDir.resolve(filename).toUri)
        // Example: an existing 500-byte file gets no header and startLength 500, while a missing
        // or empty file gets the header and startLength 0.
        val isFirstTime = !file.exists || file.length == 0 || !appendToFile
        val startLength = if (appendToFile) file.length else 0L

        maybeOpenFile(baseDir, filename) match {
          case Some(writer) =>
            try {
              if (isFirstTime) writeHeaders(writer, snap.md)
              writeStats(writer, snap.logs)
              writer.flush()
              writer.close()
              currentBatch -= ns
            } catch {
              case t: Throwable =>
                error(s"Encountered error writing to file to namespace $ns: $t")
                writer.close()
                // Drop whatever part of this snapshot reached the file, so the retry writes it once.
                try {
                  val raf = new RandomAccessFile(file, "rw")
                  // Truncating to startLength drops the partial write, so the retry does not leave
                  // duplicate lines.
                  try raf.setLength(startLength) finally raf.close()
                } catch {
                  case e: Throwable =>
                    error(s"Failed to roll back operations file for namespace $ns: $e")
                }
            }
          // The namespace stays in currentBatch here, so opening the file is attempted again on
          // the next tick.
          case None =>
            error(s"Namespace Operation logger failed to write operations for ns: $ns")
        }
    }
  }

}

object PerServerNamespaceMessageLogger {

  case class Header(updates: NamespaceUpdateOptions)
  object Header {
    /**
     * Keeps only the rules and triggers from the metadata.
     */
    def apply(md: NamespaceMetadata): Header =
      Header(
        NamespaceUpdateOptions(
          rules = Some(md.rules.value),
          triggers = Some(md.triggers.value)
        )
      )
  }

  final val defaultBaseDir: Path = Paths.get("/Production/logs/operations/")

}
