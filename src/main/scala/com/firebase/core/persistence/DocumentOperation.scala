/*
 * Models what a persistence write does to stored documents: nothing, a purge, an overwrite that
 * may purge first, or an update applied over existing data. A private DebugWriter renders each
 * case, showing only the diff for updates and the purge flag plus the inserted tree for
 * overwrites.
 */
package com.firebase.core.persistence

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.data.DataSnapshotNode
import com.firebase.util.prettyprint.DebugWriter
import com.firebase.util.prettyprint.DebugWriter._

trait DocumentOperation

object DocumentOperation {
  case object Noop extends DocumentOperation
  case object Purge extends DocumentOperation

  /**
   * Jackson skips the docs tree here, so serialized output carries only the purge requirement.
   */
  @JsonIgnoreProperties(Array("docs"))
  case class Overwrite(purge: PurgeRequirement, docs: LeafTree.Node[DataSnapshotNode])
    extends DocumentOperation

  @JsonIgnoreProperties(Array("existingData", "update"))
  case class Update(existingData: DataSnapshotNode, update: LeafTree.Node[DataSnapshotNode])
    extends DocumentOperation

  // Debug representation of an operation
  private val writer: DebugWriter[DocumentOperation] = DebugWriter((data) => data match {
    case Noop => stringWriter.write("noop")
    case Purge => stringWriter.write("purge")
    case Update(_, diff) => label("diff" -> viaWriter(diff))
    case Overwrite(purge, docs) =>
      // PurgeBeforeWriting prints as true and PurgeUnnecessary as false.
      val purgeWriter = purge match {
        case PurgeUnnecessary => viaWriter(false)
        case PurgeBeforeWriting => viaWriter(true)
      }

      label("purge" -> purgeWriter, "insert" -> viaWriter(docs))
  })
}
