/*
 * Opens a PrintWriter for a file under a base directory, creating the directory first; any failure
 * is logged through the mixed-in background process and becomes None.
 */
package com.firebase.server.stats

import java.io.{FileOutputStream, PrintWriter}
import java.nio.file.Path

import com.firebase.util.process.PeriodicBackgroundProcess

trait SingleFileBasedLogger { this: PeriodicBackgroundProcess =>
  protected val appendToFile : Boolean = false

  private def createDirectory(path : Path): Option[Path] = {
    if (!path.toFile.isDirectory) {
      path.toFile.mkdirs()
    }
    // Rechecks after mkdirs, so a failed creation or an existing plain file yields None.
    if (path.toFile.isDirectory) Some(path) else None
  }

  final protected def maybeOpenFile(baseDir : Path, filename : String): Option[PrintWriter] = {

    try {
      createDirectory(baseDir).map(base => new PrintWriter(new FileOutputStream(base.resolve(filename).toString, appendToFile)))
    } catch {
      case e : Throwable =>
        error(s"Error encountered trying to log object file: $e")
        None
    }
  }
}
