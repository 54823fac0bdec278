/*
 * Defines the closed set of outcomes an ownership update can report: success carrying the new
 * hash, or one of many errors. Each error case exposes a readable message through errorString,
 * mostly built from its fields. Both traits are sealed, so the compiler can check matches on a
 * result for exhaustiveness. The companion's implicit conversion lets a bare result stand where a
 * future is expected.
 */
package com.firebase.core.namespace

import com.firebase.core.namespace.cluster.{VNode, VNodeBinding}
import com.firebase.core.util.QualifiedHostname

import scala.concurrent.Future

/**
 * Represents the possible outcomes of updating cluster
 * ownership. Can be an error or the result of an update
 * in ownership.
 */
sealed trait OwnershipResult

object OwnershipResult {
  import scala.language.implicitConversions
  /**
   * Future.successful wraps the value as an already completed future, so no ExecutionContext is
   * needed and nothing runs asynchronously.
   */
  implicit def resultToFuture(result: OwnershipResult): Future[OwnershipResult] = Future.successful(result)
}

/**
 * Successful ownership update, carrying the new hash.
 */
case class OwnershipUpdated(newHash: String) extends OwnershipResult

sealed trait OwnershipError extends OwnershipResult {
  /**
   * GeneralOwnershipError receives this text directly as a constructor field, while the other
   * cases compute it from their fields.
   */
  def errorString: String
}

/**
 * Generic failure result for ownership operations, used for errors.
 */
case class GeneralOwnershipError(errorString: String) extends OwnershipError

case class OtherMoveInProgress(otherMoveString: String) extends OwnershipError {
  override def errorString = s"Unable to start move until pending move is completed: $otherMoveString"
}

case class UnknownVNode(vNode: VNode) extends OwnershipError {
  override def errorString = s"Cannot handle request for unknown vnode $vNode"
}

/**
 * Both move-failure cases print the whole list with its default toString, so the message grows
 * with each failed pair.
 */
case class MoveFailures(list: List[(String, OperationResult)]) extends OwnershipError {
  override def errorString = s"Encountered failures before writing transition. This server should probably be restarted. Failures: $list"
}

case class CompleteMoveFailures(list: List[(String, OperationResult)]) extends OwnershipError {
  override def errorString = s"Encountered failures completing move. This server should be restarted. Failures: $list"
}

/**
 * Only getMessage reaches the text; the full Throwable remains available through t.
 */
case class PersistenceError(attemptedAssignment: VNodeBinding, t: Throwable) extends OwnershipError {
  override def errorString = s"Error persisting the vnode assignment $attemptedAssignment: ${t.getMessage}"
}

/**
 * Mirrors FutureHashMismatch below: this case compares the current hash and that one the new hash,
 * each reporting the expected value first and then the actual one.
 */
case class CurrentHashMismatch(expectedCurrentHash: String, actualCurrentHash: String) extends OwnershipError {
  override def errorString = s"Expected current hash ($expectedCurrentHash) does not match actual current hash: $actualCurrentHash"
}

case class FutureHashMismatch(expectedFutureHash: String, actualFutureHash: String) extends OwnershipError {
  override def errorString = s"Expected new hash ($expectedFutureHash) does not match actual new hash: $actualFutureHash"
}

case class InvalidTransition(itemLost: String) extends OwnershipError {
  override def errorString = s"This transition would result in the loss of local resource $itemLost"
}

case class NonExistentNamespace(ns: String) extends OwnershipError {
  override def errorString = s"Namespace $ns does not exist (cannot get bundle)"
}

case class OutOfRegionNamespace(ns: String, correctUrl: String) extends OwnershipError {
  override def errorString = s"Database lives in a different region. Please change your database URL to https://$correctUrl"
}

case class NonLocalNamespace(ns: String, owner: QualifiedHostname) extends OwnershipError {
  override def errorString = s"This operation requires a local namespace. $ns is owned by ${owner.domainName}"
}

case class NonLocalVNode(vnode: VNode, owner: QualifiedHostname) extends OwnershipError {
  override def errorString = s"This operation requires a local vnode. $vnode is owned by ${owner.domainName}"
}

case class OperationFailed(failure: VisibleOperationFailure) extends OwnershipError {
  override def errorString = s"Operation failed: ${failure.reason}"
}

/**
 * Unlike the other owner-bearing cases, this one stores no namespace or vnode, only the
 * destination owner.
 */
case class AlreadyMoving(owner: QualifiedHostname) extends OwnershipError {
  override def errorString = s"Namespace is already moving to ${owner.domainName}"
}
