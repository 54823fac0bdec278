/*
 * Implements a LeaseChecker that does nothing. Checks, stops and resets are no-ops, zero lease
 * time is reported as left, and the async calls complete at once, with activate giving an
 * ActivateStat of two zeros.
 */
package com.firebase.core.persistence.backend.dummy

import com.firebase.core.persistence.data.{ActivateStat, LeaseChecker}

import scala.concurrent.Future

object DummyLeaseChecker extends LeaseChecker {
  override def checkLease(): Unit = ()
  override def leaseLeftMs(): Long = 0L
  override def activate(): Future[ActivateStat] = Future.successful(new ActivateStat(0L, 0L))
  override def survey(): Future[Unit] = Future.unit
  override def stop(): Unit = ()
  override def shutdown(endTerm: Boolean): Future[Unit] = Future.unit
  override def reset(): Unit = ()
}
