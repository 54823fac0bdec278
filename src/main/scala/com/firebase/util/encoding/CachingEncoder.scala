/*
 * Stackable encoder layer that keeps, per thread, the last input it rendered and that output, and
 * returns the kept output when an equal input comes again.
 */
package com.firebase.util.encoding

import com.firebase.util.encoding.json.JSONEncoderRawString

import scala.util.{Success, Try}

trait CachingEncoder[IOFormat] extends Encoder[IOFormat] {
  private val lastEncodedInput: ThreadLocal[Any] = new ThreadLocal[Any]() {
    // Starts at a private placeholder so an empty entry never equals a real input, null included.
    override protected def initialValue(): Any = this
  }
  private val lastEncodedOutput = new ThreadLocal[IOFormat]()

  /**
   * Only successful renders are stored, so a failure leaves the earlier pair in place; raw JSON
   * strings skip the wrapped encoder and go straight through stringToIOFormat.
   */
  abstract override def render(data: Any): Try[IOFormat] = {
    if (data == this.lastEncodedInput.get()) {
      Success(this.lastEncodedOutput.get())
    } else {
      val t = data match {
        case r: JSONEncoderRawString => Success(this.stringToIOFormat(r.str))
        case other => super.render(data)
      }
      t.foreach(output => {
        this.lastEncodedOutput.set(output)
        this.lastEncodedInput.set(data)
      })
      t
    }
  }
}
