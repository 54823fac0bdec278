/*
 * Callback interface taking counts of bytes sent and received, one method for each direction.
 */
package com.firebase.core.stats

trait NamespaceBandwidthRecorder {
  def logOutgoingBytes(bytes: Int)
  def logIncomingBytes(bytes: Int)
}
