/*
 * Immutable result record carrying document and priority counts, the snapshot data, its document
 * type layout tree, and strandedPriorities as string lists.
 */
package com.firebase.core.persistence

import com.firebase.core.persistence.data.DocumentType
import com.firebase.util.collections.tree.Tree
import com.firebase.util.data.DataSnapshotNode

case class DocumentReadResult(numDocs: Int,
                              numPriorities: Int,
                              data: DataSnapshotNode,
                              layout: Tree[DocumentType],
                              strandedPriorities: Seq[List[String]])
