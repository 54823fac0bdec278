/*
 * Gathers key/child pairs into a key-ordered FbMap. It then totals the counters with the same
 * per-key overheads as SnapshotChildren.put and finally attaches a priority index.
 */
package com.firebase.util.data

import com.firebase.util.memory.MemorySize
import com.firebase.util.collections.map.FbMap

/**
 * Builds SnapshotChildren from key/value pairs and indexes them by priority.
 */
class SnapshotChildrenParsingBuilder extends SnapshotChildrenBuilder {
  import SnapshotChildren._
  private val byKeys = FbMap.newBuilder[SnapshotKey, DataSnapshotNode](nameOrdering)

  def +=(key: String, data: DataSnapshotNode): SnapshotChildrenParsingBuilder.this.type =  {
    byKeys += (key, data)
    this
  }

  def result(): SnapshotChildren = {
    var nodeCount = 0L
    var bytesCount = 1L
    var bsonBytes = 5L
    var memSize = 0L
    val childMap = byKeys.result()
    childMap.foreach2{(key, value) =>
      nodeCount += value.nodeCount
      // key + two quotations marks + colon + comma
      bytesCount += key.length + value.byteCount + 4L
      // type byte + key + null-terminator
      bsonBytes += key.length + value.bsonByteCount + 2L
      memSize += MemorySize.stringSizer(key) + value.memorySize
    }

    // The index map starts empty, so indexBy always adds PriorityIndex, as IndexFallback when no
    // child yields a non-empty index value.
    SnapshotChildren(childMap, Map.empty, nodeCount, bytesCount, bsonBytes, memSize).indexBy(PriorityIndex)
  }

  def clear() {
    byKeys.clear()
  }
}
