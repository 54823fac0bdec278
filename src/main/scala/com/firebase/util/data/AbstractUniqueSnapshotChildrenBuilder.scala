/*
 * Turns parallel key and child sequences, already sorted by key, into a SnapshotChildren. One pass
 * totals node count, text byte estimate, BSON byte estimate and memory size. A second pass builds
 * a priority index, but only when some child carries a priority. Subclasses sort their arrays in
 * result() and then call finishResult.
 */
package com.firebase.util.data

import com.firebase.util.memory.MemorySize
import com.firebase.util.collections.map.FbMap._
import com.firebase.util.collections.map.FbMap
import com.firebase.util.collections.path.Priority

abstract class AbstractUniqueSnapshotChildrenBuilder extends SnapshotChildrenBuilder {
  final def finishResult(keys: IndexedSeq[SnapshotKey], children: IndexedSeq[DataSnapshotNode], size: Int): SnapshotChildren = {
    var sawChildPriority = false
    var nodeCount = 0L
    // bytesCount starts at 1 and bsonBytes at 5, the same values as SnapshotChildren.Empty, so a
    // size of 0 gives Empty's counters.
    var bytesCount = 1L
    var memSize = 0L
    var bsonBytes = 5L
    var i = 0

    while (i < size) {
      val key = keys(i)
      val data = children(i)
      nodeCount += data.nodeCount
      // Each child adds its key length plus 4 bytes for the quotes, colon and comma, and 2 BSON
      // bytes for the type byte and terminator.
      bytesCount += key.length + data.byteCount + 4L
      bsonBytes += key.length + data.bsonByteCount + 2L
      memSize += MemorySize.stringSizer(key) + data.memorySize
      sawChildPriority ||= data.get(Priority).nonEmpty
      i += 1
    }

    // buildFromSortedSeqs expects keys already in nameOrdering, so callers must sort before
    // calling finishResult.
    val byKey = buildFromSortedSeqs[SnapshotKey, DataSnapshotNode](keys, children, size)(SnapshotChildren.nameOrdering)

    val indexMap: Map[PathedIndex, Either[IndexFallback.type, FbMap[PathedIndexDomain, NamedSnapshot]]] =
      if (sawChildPriority) {
        val byPriority = newBuilder[PathedIndexDomain, NamedSnapshot](SnapshotChildren.pathedIndexOrdering)
        i = 0
        while (i < size) {
          val item = NamedSnapshot(keys(i), children(i))
          byPriority += (PriorityIndex.calculateIndexValue(item), item)
          i += 1
        }

        Map(PriorityIndex -> Right(byPriority.result()))
      } else {
        // Without any priority, PriorityIndex stays as IndexFallback, and reads fall back to key
        // order.
        SnapshotChildren.DEFAULT_INDEX_MAP
      }

    SnapshotChildren(byKey, indexMap, nodeCount, bytesCount, bsonBytes, memSize)
  }
}
