/*
 * Writes stats as newline-separated JSON into gzip files, first under a hidden name in a temp
 * directory, then renames each finished file into an hour-level subdirectory of the base
 * directory. openFileMaybe lazily opens a writer and fixes the file name and target directory,
 * writeJson appends lines to it, and maybeFinishFile closes and moves the file. The writer, name,
 * directory and open time are mutable instance state shared by these methods, so writeJson needs a
 * successful openFileMaybe first.
 */
package com.firebase.server.stats

import java.io._
import java.nio.file._
import java.util.zip._
import java.text.SimpleDateFormat
import java.util.Date
import com.firebase.core.stats.GlobalStats
import com.firebase.util.encoding.json._
import com.firebase.util.logging.Logging
import com.twitter.util._
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success}

object FileBasedLogger extends Logging {
  val rand = new java.util.Random()

  /**
   * Returns false, after logging, if the directory cannot be created or is not writable;
   * isDirectory is rechecked after mkdirs because mkdirs also returns false when the directory
   * already exists.
   */
  def ensureDirWritable(writeDir: Path): Boolean = {
    var isWritable = true
    if (!writeDir.toFile.isDirectory &&
         (!writeDir.toFile.mkdirs() && !writeDir.toFile.isDirectory)) {
           error(s"Wasn't able to mkdirs on: $writeDir")
           isWritable = false
         }
    if (!writeDir.toFile.canWrite()) {
      error(s"Cannot write to: $writeDir")
      isWritable = false
    }

    isWritable
  }
}

trait IFileBasedLogger {
  def writeFileName: String

  def openFileMaybe(): Boolean

  def writeJson(stats: Any, f: String => Unit = (v1: String) => ()): Unit

  def maybeFinishFile(force: Boolean)
}

// write gzipped stuff to files of name $baseFileName-date(yyyyMMdd-HHmmss)-$random.json.gz
// for each:
//   write json serialized stats to it as a newline separated
// for each and timer:
//   flush it
//   close it
class FileBasedLogger(baseDirectory: Path, tempDirectory: Path, baseFileName: String, flushInterval: Duration)
  extends IFileBasedLogger
    with Logging {

  import FileBasedLogger._

  private final var openedAt: Time = _
  private final var writeDir : Path = _
  private final var writer   : PrintWriter = _

  private var _writeFileName: String = ""
  override def writeFileName: String = _writeFileName

  override def openFileMaybe(): Boolean = {
    if (writer == null) {
      // The random suffix, from 0 to 9999999, keeps files opened within the same second from
      // colliding.
      val rnd      = rand.nextInt(10000000)
      val dateFmt  = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())
      val datePath = new SimpleDateFormat("yyyy/MM/dd/HH").format(new Date())

      // set file name and write directory
      _writeFileName = baseFileName + "-" + dateFmt + "-" + rnd + ".json.gz"
      writeDir = baseDirectory.resolve(datePath)

      if (!ensureDirWritable(writeDir)) {
        return false
      }

      if (!ensureDirWritable(tempDirectory)) {
        return false
      }

      // open file for writing
      val tmpWritePath = tempDirectory.resolve("." + writeFileName)
      try {
        writer = new PrintWriter(new GZIPOutputStream(new FileOutputStream(tmpWritePath.toFile)))

        openedAt = Time.now
      } catch {
        case e: IOException =>
          error(s"Error creating json stats file: $tmpWritePath", e)
          return false
      }
    }

    true
  }

  /**
   * Serialization failures drop the record and log at most once per minute under a fixed key; f
   * only sees lines that were written.
   */
  override def writeJson(stats: Any, f: String => Unit = _ => ()) {
    JSONEncoder.RAW.render(stats) match {
      case Success(json) =>
        writer.println(json)
        f(json)
      case Failure(e) =>
        GlobalStats.doOncePer(1.minute, {
          error(s"Failed to serialize $stats", e)
        }, "EwU3vtRHRQCQZ0FChD1bDCiQOhM=")
    }
  }

  override def maybeFinishFile(force: Boolean) {
    def checkWriterErrAndLog(msg: String = ""): Boolean = {
      val e = writer.checkError()
      if (e) {
        error(s"writer error when trying to finish file '${writeFileName}'" +
          (if (!msg.isEmpty) s": $msg" else ""))
      }
      e
    }

    // Treated as zero elapsed time when no file was ever opened.
    val delta = if (openedAt != null) Time.now - openedAt else Duration.fromSeconds(0)

    // Proceeds only with an open writer and either force, a pending writer error, or flushInterval
    // elapsed.
    if (writer == null || !(force || checkWriterErrAndLog() || (delta >= flushInterval))) return

    val tmpWritePath = tempDirectory.resolve("." + writeFileName)

    // close file
    writer.close()
    // Closing writes the gzip trailer; errors here are only logged.
    checkWriterErrAndLog(s"error on close of file: $tmpWritePath")
    // Clearing the writer makes the next openFileMaybe start a new file.
    writer = null

    // move file to proper location
    val finalPath = writeDir.resolve(writeFileName)
    // On rename failure the file stays in the temp directory.
    if (!tmpWritePath.toFile.renameTo(finalPath.toFile)) {
      error(s"Wasn't able to move files from $tmpWritePath to $finalPath")
    }
  }
}
