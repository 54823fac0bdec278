/*
 * Models the changes to the OnDisconnect tree, keyed by client id. A client can insert a pending
 * write with its credentials, update either a pair of snapshot trees or its credentials, clear its
 * own entry, or clear every entry.
 */
package com.firebase.core.persistence

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.firebase.core.security.Credentials
import com.firebase.util.data.SparseSnapshotTree

/**
 * Events that occur from the OnDisconnect tree
 */
trait OnDisconnectOperation

object OnDisconnectOperation {
  @JsonIgnoreProperties(Array("credential","pendingWrite"))
  case class OnDisconnectInsert(clientId: String, credential: Credentials, pendingWrite: SparseSnapshotTree) extends OnDisconnectOperation
  /**
   * Left holds two snapshot trees and Right holds new credentials, and Jackson skips both.
   */
  @JsonIgnoreProperties(Array("data","asDBO"))
  case class OnDisconnectUpdate(clientId: String, data: Either[(SparseSnapshotTree, SparseSnapshotTree), Credentials]) extends OnDisconnectOperation
  case class OnDisconnectClear(clientId: String) extends OnDisconnectOperation
  case object OnDisconnectClearAll extends OnDisconnectOperation
}
