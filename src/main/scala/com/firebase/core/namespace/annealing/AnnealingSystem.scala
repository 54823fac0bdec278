package com.firebase.core.namespace.annealing

import scala.concurrent.Future

/**
 * Version 0 and ignored hints; reloadFut's outer future succeeds, so registration looks fine and
 * only the inner completion fails.
 */
object NoopAnnealingSystem extends AnnealingSystem {
  override def version: Int = 0

  override def reloadHint(clusterVersion: Option[Int], preempted: Option[String], justification: => String): Unit = ()

  override def reloadFut(clusterVersion: Int): Future[Future[ReloadStatus]] = Future.successful(Future.failed(
    new IllegalStateException("reached noop NoopAnnealingSystem")))

  override def reloadStatus(): Future[ReloadStatus] = Future.failed(new IllegalStateException("reached noop NoopAnnealingSystem"))
}

/**
 * The thunk is called again on every member access, so each call goes to whatever system it
 * returns at that moment.
 */
case class DelegatedAnnealingSystem(sys: () => AnnealingSystem) extends AnnealingSystem {
  override def version: Int = sys().version

  /**
   * justification stays by-name and is passed on unevaluated.
   */
  override def reloadHint(clusterVersion: Option[Int], preempted: Option[String], justification: => String): Unit =
    sys().reloadHint(clusterVersion, preempted, justification)

  override def reloadFut(clusterVersion: Int): Future[Future[ReloadStatus]] = sys().reloadFut(clusterVersion)

  override def reloadStatus(): Future[ReloadStatus] = sys().reloadStatus()
}

trait AnnealingSystem {
  def version: Int

  // Hint the annealing system to evaluate whether a reorg should begin
  def reloadHint(clusterVersion: Option[Int], preempted: Option[String], justification: => String): Unit

  // Force the annealing system to add a new reload request, future completes when the reload request is registered
  // inner future complete when that reorg completes
  def reloadFut(clusterVersion: Int): Future[Future[ReloadStatus]]

  // get future that resolves when reorg completes
  def reloadStatus(): Future[ReloadStatus]
}
