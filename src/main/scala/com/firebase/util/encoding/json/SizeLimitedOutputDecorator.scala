package com.firebase.util.encoding.json

import com.fasterxml.jackson.core.io.{OutputDecorator, IOContext}
import java.io.{Writer, OutputStream}

/**
 * An output decorator that limits how much data can be written, and throws an exception if this size is violated.
 *
 * @param sizeLimit the (optional) upper bound for the write
 */
private[json] class SizeLimitedOutputDecorator(sizeLimit : Option[Int]) extends OutputDecorator {
  /**
   * Method called given an OutputStream that Jackson  allocated, when it
   * creates JsonGenerator.
   *
   * @param ctxt IOContext to use: can be passed to stream decorator,
   *   if decorator needs i/o buffers.
   * @param out Original OutputStream
   *
   * @return OutputStream to use for encoding: {@code out} itself when there is no size limit
   */
  def decorate(ctxt: IOContext, out: OutputStream) : OutputStream =
    // Jackson buffers output internally, so the limit is checked as that buffer is flushed, not
    // per token.
    sizeLimit.map(new SizeLimitedOutputStream(out,_)).getOrElse(out)

  /**
   * Method called given a Writer that Jackson allocated, when it
   * creates JsonGenerator.
   *
   * @param ctxt IOContext to use: can be passed to stream decorator,
   *    (to seek buffers etc)
   * @param w Original Writer
   *
   * @return Writer to use: {@code w} itself when there is no size limit
   */
  def decorate(ctxt: IOContext, w: Writer) : Writer =
    // The Writer path counts chars rather than bytes, so non-ASCII text is measured differently
    // from the byte path.
    sizeLimit.map(new SizeLimitedWriter(w,_)).getOrElse(w)
}
