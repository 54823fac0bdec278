package com.firebase.util.misc

import java.io.InputStream

import org.apache.commons.io.IOUtils

/**
 * Loads a resource. An optional map of of strings to do UTF8 replacements
 * on the raw bytes can be provided. If this is done, they will be returned via
 * [[loadAsBytesWithUTF8Replacements]].
 */
object ResourceLoader {
  def loadAsBytes(inputStream: InputStream): Array[Byte] = {
    IOUtils.toByteArray(inputStream)
  }

  def loadAsBytesWithUTF8Replacements(inputStream: InputStream, replacements: Map[String, String] = Map.empty): Array[Byte] = {
    val rawBytes = loadAsBytes(inputStream)
    replaceBytes(rawBytes, replacements)
  }

  /**
   * Replacements run in map order, so a later target can match text produced by an earlier
   * replacement. Invalid UTF-8 is replaced during decoding, so bytes may change even with no
   * replacements.
   */
  def replaceBytes(bytes: Array[Byte], replacements: Map[String, String]): Array[Byte] = {
    import java.nio.charset.StandardCharsets.UTF_8
    val raw = new String(bytes, UTF_8)
    val processed = replacements.foldLeft(raw){
      case (accum, (target, replacement)) =>
        accum.replace(target, replacement)
    }
    processed.getBytes(UTF_8)
  }

}
