/*
 * Documents, bytes and event bytes that a batch used up; Free costs no tokens.
 */
package com.firebase.core.namespace

case class WriteCost(docs: Long, bytes: Long, eventBytes: Long) {
  def +(that: WriteCost) = {
    WriteCost(this.docs + that.docs,
              this.bytes + that.bytes,
              this.eventBytes + that.eventBytes)
  }
}

object WriteCost {
  val Free = WriteCost(0, 0, 0)
}
