package com.firebase.util.encoding.json

import java.io.OutputStream
import com.firebase.util.validate.MaximumPayloadSizeException

/**
 * An output stream that limits how much data can be written, and throws an exception if this size is violated.
 *
 * @param underlying the underlying OutputStream
 * @param maxSize the maximum permitted write size.  Writing past this size will result in an exception
 */
private[json] class SizeLimitedOutputStream(underlying : OutputStream, maxSize : Int) extends OutputStream {
  /**
   * Never reset, so it counts the whole payload across all calls.
   */
  private var bytesWritten = 0

  /**
   * The count is raised and checked before forwarding, so a write that crosses the limit never
   * reaches the underlying stream. With maxSize 10 and 8 written, a 3 byte write makes 11 and
   * throws. Writing exactly maxSize bytes is allowed.
   */
  def write(b : Int) {
    bytesWritten += 1
    checkSize
    underlying.write(b)
  }

  override def flush() {
    underlying.flush()
  }

  override def close() {
    underlying.close()
  }

  override def write(b : Array[Byte]) {
    bytesWritten += b.size
    checkSize
    underlying.write(b)
  }

  override def write(b : Array[Byte], off : Int, len : Int) {
    bytesWritten += len
    checkSize
    underlying.write(b,off,len)
  }

  /**
   * Once over the limit the count stays over, so every later write also throws.
   */
  private def checkSize = {
    if (bytesWritten > maxSize)
      throw MaximumPayloadSizeException
  }
}
