/*
 * Contract for billing plans: a name plus default concurrents, storage and bandwidth limits.
 */
package com.firebase.core.metadata

trait Plan {
  val name: String
  def defaultConcurrentsLimit: Int
  def defaultStorageLimit: Long
  def defaultBandwidthLimit: Long
}
