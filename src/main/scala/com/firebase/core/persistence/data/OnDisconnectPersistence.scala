package com.firebase.core.persistence.data

import com.firebase.core.persistence.OnDisconnectOperation
import com.firebase.core.security.Credentials
import com.firebase.util.data.SparseSnapshotTree

import scala.collection.Iterable
import scala.concurrent.Future

trait OnDisconnectPersistence extends Stoppable {

  def insert(id: String, credential: Credentials, pendingWrite: SparseSnapshotTree): Future[_]

  def update(id: String, previousValue: SparseSnapshotTree, pendingWrite: SparseSnapshotTree): Future[_]

  def clear(id: String): Future[_]

  def updateCredential(id: String, credentials: Credentials): Future[_]

  /**
   * Callers only learn when the operations finish, not what they return.
   */
  def performOnDisconnectOperations(ops: Iterable[OnDisconnectOperation]): Future[_]

  // TODO: should this be async?
  def clearAwait(id: String): Unit

  /**
   * Synchronous; returns the stored trees with their credentials, given the current time and the
   * session timeout.
   */
  def readAll(nowInSeconds: Long, sessionTimeoutSeconds: Long): Iterable[(SparseSnapshotTree, Credentials)]

  // TODO: should this be async?
  def clearAll(): Unit
}
