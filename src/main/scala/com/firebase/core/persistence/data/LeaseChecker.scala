/*
 * Lease contract whose activate completes with an ActivateStat and whose shutdown takes a removal
 * flag.
 */
package com.firebase.core.persistence.data

import scala.concurrent.Future

trait LeaseChecker {
  def checkLease(): Unit
  def leaseLeftMs: Long
  def activate(): Future[ActivateStat]
  def survey(): Future[Unit]
  def shutdown(removeLease: Boolean): Future[Unit]
  def stop(): Unit
  def reset(): Unit
}
