/*
 * Binds a path prefix's depth and UTF-8 byte count, scoped to the current thread, while a block
 * runs.
 */
package com.firebase.util.encoding.snapshot

import com.firebase.util.encoding.Utf8

import scala.util.DynamicVariable

object SnapshotReader {
  /**
   * (pathDepth, byteCount)
   */
  val pathState = new DynamicVariable[(Int, Int)]( (0, 0) )

  def withPrefixPath[T](prefixPath: List[String])(f: => T): T = {
    val pathDepth = prefixPath.length
    // Example: List("a","bc") gives depth 2 and 1 slash plus 1+2 bytes, so (2, 4); the previous
    // value returns after f.
    val initialBytes = if (pathDepth > 1) pathDepth - 1 else 0 // count /'s
    val pathBytes = prefixPath.foldLeft(initialBytes) { (accum, segment) =>
      accum + Utf8.encodedLength(segment)
    }

    pathState.withValue( (pathDepth, pathBytes) ) {
      f
    }
  }
}
