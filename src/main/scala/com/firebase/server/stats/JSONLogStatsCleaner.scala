/*
 * Deletes the hidden regular files in the stats directory at config.path and leaves subdirectories
 * alone. A missing path does nothing; a path that is not a directory fails the assertion outside
 * the try, while exceptions from listing or deleting are only logged.
 */
package com.firebase.server.stats

import java.io.File
import java.nio.file.FileSystems

import com.firebase.util.logging.Logging

object JSONLogStatsCleaner extends Logging {

  def cleanupOldTempStats(config: FileLoggerOptions) {
    val statsDisk = FileSystems.getDefault().getPath(config.path).toFile()
    if (statsDisk.exists()) {
      assert(statsDisk.isDirectory(), "Stats disk must be a directory.")

      try {
        for (file <- statsDisk.listFiles((file: File) => file.isHidden && file.isFile)) {
          file.delete()
        }
      } catch {
        case t: Throwable =>
          error(s"Could not delete temp stats in ${config.path}", t)
      }
    }
  }
}
