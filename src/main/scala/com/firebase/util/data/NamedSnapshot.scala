package com.firebase.util.data

import java.nio.charset.StandardCharsets

object NamedSnapshot {
  final val MIN_NAME: SnapshotKey = MIN_KEY
  /**
   * UTF-8 byte forms of the name bounds, computed once at object initialisation.
   */
  final val MIN_NAME_BYTES = MIN_NAME.getBytes(StandardCharsets.UTF_8)
  final val MAX_NAME: SnapshotKey = MAX_KEY
  final val MAX_NAME_BYTES = MAX_NAME.getBytes(StandardCharsets.UTF_8)

  /**
    * Extracts a list of NamedSnapshot instances from a node and an ordered list of keys.
    * Each returned NamedSnapshot holds what data.get returns for its key.
    * @param data The Node value to extract data from
    * @param keys an ordered list of keys
    * @return Returns a list of NamedSnapshot instances containing the same number of items as the keys passed in.
    */
  def extract(data:DataSnapshotNode, keys:TraversableOnce[String]):List[NamedSnapshot] = {
    val buf = List.newBuilder[NamedSnapshot]
    // keys is TraversableOnce, so this single pass consumes it.
    keys.foreach { key =>
      // One entry per key in the given order, so duplicate keys give duplicate entries and no keys
      // gives an empty list.
      buf += NamedSnapshot(fromStr(key), data.get(key))
    }
    buf.result()
  }
}

case class NamedSnapshot(name: SnapshotKey, data:DataSnapshotNode)
