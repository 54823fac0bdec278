package com.firebase.util.collections

import java.util
import java.util.TreeMap

/**
 * A Consistent Hash Map, using a user-provided hash function.
 */
class ConsistentHashMap[Key](
                              copyFn : (Key, Int) => Key,
                              hashFn : (Key) => Int,
                              numReplicas : Int,
                              nodes : Set[Key]
                              )(implicit ordering : Ordering[Key]) {
  if (nodes.isEmpty) {
    throw new IndexOutOfBoundsException("ConsistentHashMap has no entries")
  }

  val circle : TreeMap[Int, Key] = new TreeMap()

  // Add each node to the circle numReplica times
  nodes.toList.sorted.foreach { node: Key =>
    0 until numReplicas foreach { i =>
      circle.put(hashFn(copyFn(node, i)), node)
    }
  }

  def get(key : Key) : Key = {
    val hash = hashFn(key)

    // Get the first value matching the hash, or tail map based on the hash
    Option(circle.get(hash)).getOrElse({
      val tail : util.SortedMap[Int, Key] = circle.tailMap(hash)
      val nextKey : Int = if (tail.size() > 0) tail.firstKey() else circle.firstKey()
      circle.get(nextKey)
    })
  }
}
