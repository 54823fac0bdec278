package com.firebase.util.collections.map

private[map] object FbBigArrayMap {

  private[collections] def fromSortedSeqs[A, B](keys: IndexedSeq[A],
                                                values: IndexedSeq[B])
                                               (implicit o: Ordering[A]): FbMap[A, B] = {
    // Keys and values must pair up one to one. Empty input yields the empty map, not an
    // FbBigArrayMap_2.
    require(keys.size == values.size)
    if (keys.isEmpty) {
      FbMap.empty
    }
    else {
      new FbBigArrayMap_2(keys, values)
    }
  }
}
