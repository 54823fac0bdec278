/*
 * Declares a host's namespace layer: finding namespace bundles and owners, creating metadata,
 * updating projects, dumping connection counts, shutting down and changing ownership. Moves come
 * in pairs: moveNamespace is followed by finishMove, and moveVNode by finishMovingVNode. The hash
 * arguments carry the mapping hashes the caller expects.
 */
package com.firebase.core.namespace

import java.util.concurrent.TimeoutException

import com.firebase.core.metadata._
import com.firebase.core.namespace.cluster.{VNodeBinding, RequestOwnershipState}
import com.firebase.core.persistence.PersistenceConfig
import com.firebase.core.util.HostInfo
import com.firebase.core.NamespaceBundle
import com.firebase.util.logging.ErrorCondition
import com.firebase.util.result._

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.FiniteDuration

trait NamespaceSystem {

  def getBundle(ns: String): Future[Option[NamespaceBundle]]
  def getBundles(): Iterable[NamespaceBundle]
  def errorCondition: ErrorCondition

  def hostInfo: HostInfo
  def invalidateOwner(ns: String): Unit
  /**
   * The owner lookup completes asynchronously as a RequestOwnershipState.
   */
  def getOwner(ns: String): Future[RequestOwnershipState]
  def clusterHash: String
  def vnodeMappingHash: String
  def overridesMappingHash: String

  def persistenceConfig: PersistenceConfig

  def updateProject(nsBundle: NamespaceBundle, project: Project)(implicit ctx: ExecutionContext): Future[VisibleOperationResult]

  /**
   * Create new metadata if the namespace doesn't exist.
   */
  def createMetadata(ns: String, options: NamespaceCreationOptions): Future[Result[VisibleOperationFailure, NamespaceMetadata]]

  /**
   * Generates a map from concurrent connection count to the number of namespaces that
   * have that many connections.  Namespaces with 0 current connections are omitted
   * from the map.
   */
  def dumpNamespacesByConcurrentsCount(): Future[Array[Map[String, Int]]]

  /**
   * A shutdown that does not finish within shutdownTimeout may throw TimeoutException.
   */
  @throws[TimeoutException]
  def shutdown(shutdownTimeout: FiniteDuration): Unit

  /**
   * The reload methods return an OwnershipResult directly, while the move and finish methods need
   * an implicit ExecutionContext and return a Future.
   */
  def reloadAllOwnership(expectedHash: String): OwnershipResult
  def reloadOverrideOwnership(ns: String, expectedCurrentHash: String, expectedNewHash: String): OwnershipResult
  def moveNamespace(expectedCurrentHash: String, transition: NamespaceOwnershipTransition)(implicit ctx: ExecutionContext): Future[OwnershipResult]
  def finishMove(ns: String, expectedCurrentHash: String, expectedNewHash: String)(implicit ctx: ExecutionContext): Future[OwnershipResult]

  /**
   * The overrides hash is optional for a vnode reload.
   */
  def reloadVNodeOwnership(assignment: VNodeBinding, overridesMappingHash: Option[String]): OwnershipResult
  def moveVNode(assignment: VNodeBinding)(implicit ctx: ExecutionContext): Future[OwnershipResult]
  def finishMovingVNode(assignment: VNodeBinding)(implicit ctx: ExecutionContext): Future[OwnershipResult]
}
