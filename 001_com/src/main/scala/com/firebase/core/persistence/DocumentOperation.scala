/*
 * Models the operations on stored documents. An Update pairs the existing data with a tree of
 * changes, an Overwrite replaces a tree of documents under a purge requirement, and Purge and Noop
 * carry no data.
 */
package com.firebase.core.persistence

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.data.DataSnapshotNode

/**
 * These are the basic operations we can perform against documents in the DB
 */
trait DocumentOperation

object DocumentOperation {

  /**
   * Jackson leaves out both snapshot trees when serializing.
   */
  @JsonIgnoreProperties(Array("existingData","update"))
  case class Update(existingData: DataSnapshotNode, update: LeafTree.Node[DataSnapshotNode]) extends DocumentOperation

  @JsonIgnoreProperties(Array("docs"))
  case class Overwrite(purge: PurgeRequirement, docs: LeafTree.Node[DataSnapshotNode]) extends DocumentOperation

  case object Purge extends DocumentOperation
  case object Noop extends DocumentOperation

}
