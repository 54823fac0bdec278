/*
 * Keeps each client's on-disconnect pending write and its credentials in an in-memory map keyed by
 * client id. Batched operations passed to performOnDisconnectOperations go to the same synchronous
 * helpers that the single-operation methods call. Every Future-returning method does its work
 * first and then returns an already completed future. Changing the write or the credentials of an
 * entry needs an existing entry and throws otherwise, and readAll returns the entries sorted by
 * id.
 */
package com.firebase.core.persistence.backend.dummy

import com.firebase.core.persistence.OnDisconnectOperation.{
  OnDisconnectClear,
  OnDisconnectClearAll,
  OnDisconnectInsert,
  OnDisconnectUpdate
}
import com.firebase.core.persistence.OnDisconnectOperation
import com.firebase.core.persistence.data.OnDisconnectPersistence
import com.firebase.core.security.Credentials
import com.firebase.util.data.SparseSnapshotTree

import scala.collection.mutable
import scala.concurrent.Future

class DummyOnDisconnectPersistence extends OnDisconnectPersistence {

  /**
   * Maps client id to its latest pending write and credentials; an insert replaces any earlier
   * pair for that id.
   */
  private val data: mutable.Map[String, (SparseSnapshotTree, Credentials)] =
    mutable.Map.empty

  /** Perform a sequence of OnDisconnectOperations
    *
    * @param ops Operations to perform
    */
  override def performOnDisconnectOperations(
      ops: Iterable[OnDisconnectOperation]): Future[_] = {
    // Operations apply in iteration order, so a clear then an insert for one id leaves the
    // inserted entry; an update on a missing id throws here instead of giving a failed future, and
    // the operations before it stay applied.
    ops.foreach {
      case OnDisconnectInsert(clientId, credential, pendingWrite) =>
        insertAwait(clientId, credential, pendingWrite)
      case OnDisconnectUpdate(clientId, data) =>
        // Left carries the old and new writes and replaces only the write; Right carries
        // credentials and replaces only the credentials.
        data match {
          case Left((oldData, newData)) =>
            updateAwait(clientId, oldData, newData)
          case Right(creds) =>
            updateCredential(clientId, creds)
        }
      case OnDisconnectClear(clientId) =>
        clearAwait(clientId)
      case OnDisconnectClearAll =>
        clearAll()
    }
    Future.unit
  }

  private def insertAwait(id: String,
                          credential: Credentials,
                          pendingWrite: SparseSnapshotTree): Unit = {
    data.update(id, (pendingWrite, credential))
  }

  override def insert(id: String,
                      credential: Credentials,
                      pendingWrite: SparseSnapshotTree): Future[_] = {
    insertAwait(id, credential, pendingWrite)
    Future.unit
  }

  private def updateAwait(id: String,
                          previousValue: SparseSnapshotTree,
                          pendingWrite: SparseSnapshotTree): Unit = {
    // previousValue is not compared with the stored write: only the stored credential is kept and
    // the write is replaced outright.
    val existingCredential = data.get(id) match {
      case Some((_, cred)) => cred
      case None =>
        throw new IllegalArgumentException(
          s"OnDisconnectPersistence update must have an existing value for id: $id")
    }
    data.update(id, (pendingWrite, existingCredential))
  }

  override def update(id: String,
                      previousValue: SparseSnapshotTree,
                      pendingWrite: SparseSnapshotTree): Future[_] = {
    updateAwait(id, previousValue, pendingWrite)
    Future.unit
  }

  override def updateCredential(id: String,
                                credential: Credentials): Future[_] = {
    // The stored write is kept and only the credentials are swapped, so the entry must already
    // exist.
    val existingWrite = data.get(id) match {
      case Some((existingWrite, _)) => existingWrite
      case None =>
        throw new IllegalArgumentException(
          s"OnDisconnectPersistence updateCredential must have an existing value for id: $id")
    }
    data(id) = (existingWrite, credential)
    Future.unit
  }

  /**
    * @return The stored data in `Iterable`, ordered by id
    */
  override def readAll(nowInSeconds: Long, sessionTimeoutSeconds: Long)
    : Iterable[(SparseSnapshotTree, Credentials)] = {
    // Sorting by id gives a fixed order, e.g. ids "b" then "a" come out as a's pair then b's; the
    // time arguments are not used, so no entry is dropped by age.
    data.toList.sortBy(_._1).map {
      case (_, (write, cred)) =>
        (write, cred)
    }
  }

  override def clear(id: String): Future[_] = {
    clearAwait(id)
    Future.unit
  }

  /**
    * Clear all onDisconnect data
    */
  override def clearAll(): Unit = {
    data.clear()
  }

  override def stop(): Unit = {}

  override def clearAwait(id: String): Unit = {
    // Removing an id that is not present leaves the map unchanged.
    data -= id
  }
}
