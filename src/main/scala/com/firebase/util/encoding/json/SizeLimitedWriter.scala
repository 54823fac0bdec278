/*
 * Wraps a Writer, adding the characters of every write and append to one running count and
 * throwing MaximumPayloadSizeException once that count passes maxSize.
 */
package com.firebase.util.encoding.json

import java.io.Writer
import com.firebase.util.validate.MaximumPayloadSizeException

private[json] class SizeLimitedWriter(underlying : Writer, maxSize : Int) extends Writer {
  /**
   * Counts characters, not bytes, and is never reset, so the limit covers everything written
   * through this instance.
   */
  private var bytesWritten = 0

  def flush() {
    underlying.flush()
  }

  def close() {
    underlying.close()
  }

  /**
   * Counting comes before forwarding, so an oversized chunk never reaches the underlying writer:
   * with maxSize 10 and 8 already written, len 3 makes 11 and throws, while len 2 makes exactly 10
   * and passes.
   */
  override def write(cbuf : Array[Char], off : Int, len : Int) {
    bytesWritten += len
    checkSize
    underlying.write(cbuf,off,len)
  }

  override def write(c : Int) {
    bytesWritten += 1
    checkSize
    underlying.write(c)
  }

  override def write(cbuf : Array[Char]) {
    bytesWritten += cbuf.size
    checkSize
    underlying.write(cbuf)
  }

  override def write(str : String) {
    bytesWritten += str.size
    checkSize
    underlying.write(str)
  }

  override def write(str : String, off : Int, len : Int) {
    bytesWritten += len
    checkSize
    underlying.write(str,off,len)
  }

  override def append(csq : CharSequence) : Writer = {
    bytesWritten += csq.length
    checkSize
    underlying.append(csq)
    this
  }


  /**
   * end minus start is the length of the appended range.
   */
  override def append(csq : CharSequence, start : Int, end : Int) : Writer = {
    bytesWritten += (end-start)
    checkSize
    underlying.append(csq,start,end)
    this
  }

  override def append(c : Char) : Writer = {
    bytesWritten += 1
    checkSize
    underlying.append(c)
    this
  }

  private def checkSize = {
    if (bytesWritten > maxSize)
      throw MaximumPayloadSizeException
  }
}
