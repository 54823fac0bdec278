/*
 * Immutable set of a snapshot node's children, held as a key-ordered map plus a map of secondary
 * indexes. Each index is either a sorted map keyed by PathedIndexDomain or IndexFallback, which
 * means reads use key order instead. put and remove return new instances, keep every built index
 * in step, and adjust the node, byte, BSON and memory counters incrementally. Readers pass an
 * IndexDefinition through resolveIndex to pick the map to walk. The companion holds the orderings,
 * Empty and Builder factories.
 */
package com.firebase.util.data

import com.firebase.util.FbSorting
import com.firebase.util.encoding.Ints
import com.firebase.util.collections.path.Priority
import com.firebase.util.memory.MemorySize
import com.firebase.util.collections.map.FbMap
import scala.collection.mutable.Builder

case class SnapshotChildren(private[data] val byKey: FbMap[SnapshotKey, DataSnapshotNode],
                            private val indexes: Map[PathedIndex, Either[IndexFallback.type, FbMap[PathedIndexDomain, NamedSnapshot]]],
                            private[data] val nodeCount: Long,
                            private[data] val byteCount: Long,
                            private[data] val bsonBytes: Long,
                            private val memSize: Long) extends MemorySize {
  def memorySize = memSize + MemorySize.SnapshotChildrenShallow

  def size: Int = byKey.size

  def isEmpty = byKey.isEmpty

  def nonEmpty = byKey.nonEmpty

  private def tryParseToArrayIndex(key: String): Option[Integer] = {
    for (intKey <- Ints.tryParseBase10(key) if isValidArrayKey(key, intKey)) yield {
      intKey
    }
  }

  /**
   * A key is an array index when it is non-negative, below twice the child count, and has no
   * leading zero unless it is "0". With 3 children, "5" passes, "6" fails and "07" fails.
   */
  private def isValidArrayKey(key: String, intKey: Int): Boolean = {
    (intKey >= 0 && (intKey < size * 2)) &&
    ((key.charAt(0) != '0') || (key == "0"))
  }

  /**
   * Evaluated once per instance. It is vacuously true when there are no children, and false if the
   * Priority key is present.
   */
  lazy val isArray: Boolean = {
    byKey.forall {
      case (key, value) =>
        tryParseToArrayIndex(key).nonEmpty && (key != Priority)
    }
  }

  /**
   * Like isArray, except the Priority key is also allowed.
   */
  lazy val isArrayIgnoringPriority: Boolean = {
    byKey.forall {
      case (key, value) =>
        tryParseToArrayIndex(key).nonEmpty || (key == Priority)
    }
  }
  def get(key: String) = byKey.get(key)

  def contains(key: String) = byKey.contains(key)

  /**
   * Reads this instance's byKey, which still holds the previous child, so an old entry can be
   * removed from each built index before the new one is inserted. A fallback index is built from
   * scratch once the new item is defined on it; otherwise it stays a fallback.
   */
  private def addToIndexes(item: NamedSnapshot): Map[PathedIndex, Either[IndexFallback.type, FbMap[PathedIndexDomain, NamedSnapshot]]] = {
    indexes.map {
      case (index, Right(fbMap)) =>
        val map = byKey.get(item.name) match {
          case Some(snap) =>
            // We need to remove the old value
            fbMap - index.calculateIndexValue(new NamedSnapshot(item.name, snap))
          case None =>
            fbMap
        }
        (index -> Right(map.updated(index.calculateIndexValue(item), item)))
      case (index, Left(_)) =>
        if (index.isDefinedOn(item)) {
          // Need to build the index.... Oh, snap.
          val keys = new Array[PathedIndexDomain](size + 1)
          val values = new Array[NamedSnapshot](size + 1)
          var i = 0
          byKey.foreach2 { (key, value) =>
            if (key != item.name) {
              val ns = NamedSnapshot(key, value)
              keys(i) = index.calculateIndexValue(ns)
              values(i) = ns
              i += 1
            }
          }
          keys(i) = index.calculateIndexValue(item)
          values(i) = item
          FbSorting.sortAssociativeArrays(keys, values, 0, i + 1)(SnapshotChildren.pathedIndexOrdering)
          index -> Right(FbMap.buildFromSortedSeqs[PathedIndexDomain, NamedSnapshot](keys, values, i + 1)(SnapshotChildren.pathedIndexOrdering))
        } else {
          (index, Left(IndexFallback))
        }
    }
  }

  /**
   * Removes the item's computed index value from each built index; fallback entries are left
   * unchanged.
   */
  private def removeFromIndexes(item: NamedSnapshot): Map[PathedIndex, Either[IndexFallback.type, FbMap[PathedIndexDomain, NamedSnapshot]]] = {
    indexes.map {
      case (index, Right(fbMap)) =>
        index -> Right(fbMap - index.calculateIndexValue(item))
      case (index, Left(fb)) =>
        index -> Left(fb)
    }
  }

  // The index must already exist.
  @inline private def resolveIndex(index: IndexDefinition[_]): Either[FbMap[SnapshotKey, DataSnapshotNode], FbMap[PathedIndexDomain, NamedSnapshot]] = {
    index match {
      case KeyIndex => Left(byKey)
      case idx: PathedIndex =>
        indexes.get(idx).map(_.left.map { _ =>
          if (idx == ValueIndex) {
            throw new IllegalStateException("The fallback sentinel is defined for a ValueIndex.")
          }
          byKey
        })
        .getOrElse(throw new IllegalStateException("Accessing snapshot using a non-initialized index: " + idx))
    }
  }

  /**
   * An empty snapshot means deletion. Putting the very same instance (eq) returns this unchanged.
   * Otherwise the new child's counts are added and the old child's are subtracted; a new key
   * instead adds its own overhead. For a new key "ab", that is 6 text bytes and 4 BSON bytes.
   */
  def put(key: String, snap: DataSnapshotNode): SnapshotChildren = {
    if (snap.isEmpty) {
      remove(key)
    } else {
      val existing: Option[DataSnapshotNode] = byKey.get(key)
      existing match {
        case Some(oldSnap) if oldSnap eq snap =>
          this
        case _ =>
          var newNodeCount = nodeCount + snap.nodeCount
          var newByteCount = byteCount + snap.byteCount
          var newBsonBytes = bsonBytes + snap.bsonByteCount
          var newMemSize = memSize + snap.memorySize
          existing match {
            case Some(oldSnap) =>
              newNodeCount -= oldSnap.nodeCount
              newByteCount -= oldSnap.byteCount
              newBsonBytes -= oldSnap.bsonByteCount
              newMemSize -= oldSnap.memorySize
            case None =>
              // key + two quotations marks + colon + comma
              newByteCount += key.length.toLong + 4L
              // type byte + key + null-terminator
              newBsonBytes += key.length.toLong + 2L
              newMemSize += MemorySize.stringSizer(key)
          }
          SnapshotChildren(byKey.updated(key, snap), addToIndexes(NamedSnapshot(key, snap)), newNodeCount, newByteCount, newBsonBytes, newMemSize)
      }
    }
  }

  def remove(key: String): SnapshotChildren = {
    byKey.get(key) match {
      case Some(oldSnap) =>
        // Reverses exactly what put added for a new key, so the counters return to their earlier
        // values.
        val newMemSize = memSize - oldSnap.memorySize - MemorySize.stringSizer(key)
        val newNodeCount = nodeCount - oldSnap.nodeCount
        val newByteCount = byteCount - key.length.toLong - oldSnap.byteCount - 4L
        val newBsonBytes = bsonBytes - key.length.toLong - oldSnap.bsonByteCount - 2L
        SnapshotChildren(byKey - key, removeFromIndexes(NamedSnapshot(key, oldSnap)), newNodeCount, newByteCount, newBsonBytes, newMemSize)
      case None => this
    }
  }

  /**
   * KeyIndex and fallback indexes iterate in key order; built indexes iterate in index-value
   * order.
   */
  def foreach2(index: IndexDefinition[_], func: (String, DataSnapshotNode) => Unit) {
    resolveIndex(index) match {
      case Left(keyMap) =>
        byKey.foreach2(func)
      case Right(iMap) =>
        iMap.foreach { x =>
          func(x._2.name, x._2.data)
        }
    }
  }

  def foreach(index: IndexDefinition[_], func: NamedSnapshot => Unit) {
    resolveIndex(index) match {
      case Left(keyMap) =>
        byKey.foreach2{ (key, snap) =>
          func(NamedSnapshot(key, snap))
        }
      case Right(iMap) =>
        iMap.foreach { x =>
          func(x._2)
        }
    }
  }

  /**
   * foreach, but treat the children as an array. Fails if a child key other than the priority
   * is not numeric.
   */
  def foreachAsArray(f: (Integer, DataSnapshotNode) => Unit) {
    // The first Priority key is skipped. Any other non-numeric key makes Integer.parseInt throw
    // NumberFormatException. Sorting by integer value puts keys "1", "10", "2" in the order 1, 2,
    // 10.
    var sawPri = false
    var i = 0
    val it = byKey.iterator
    val a = new Array[(Integer, DataSnapshotNode)](byKey.size)
    while (it.hasNext) {
      val curr = it.next()
      if (!sawPri && curr._1 == Priority) {
        sawPri = true
      } else {
        a(i) = (Integer.parseInt(curr._1), curr._2)
        i += 1
      }
    }
    FbSorting.sort(a, 0, i, SnapshotChildren.arrayTupleOrdering)
    var j = 0
    while (j < i) {
      f(a(j)._1, a(j)._2)
      j += 1
    }
  }

  def iterator(index: IndexDefinition[_]): Iterator[NamedSnapshot] = {
    resolveIndex(index) match {
      case Left(keyMap) =>
        keyMap.iterator.map { case (key, snap) => NamedSnapshot(key, snap) }
      case Right(iMap) =>
        iMap.iterator.map(_._2)
    }
  }

  def reverseIterator(index: IndexDefinition[_]): Iterator[NamedSnapshot] = {
    resolveIndex(index) match {
      case Left(keyMap) =>
        keyMap.reverseIterator.map { case (key, snap) => NamedSnapshot(key, snap) }
      case Right(iMap) =>
        iMap.reverseIterator.map(_._2)
    }
  }

  def firstChild(index: IndexDefinition[_]): NamedSnapshot = {
    resolveIndex(index) match {
      case Left(map) =>
        val (name, snap) = map.head
        NamedSnapshot(name, snap)
      case Right(iMap) =>
        iMap.head._2
    }
  }

  def lastChild(index: IndexDefinition[_]): NamedSnapshot = {
    resolveIndex(index) match {
      case Left(map) =>
        val (name, snap) = map.last
        NamedSnapshot(name, snap)
      case Right(iMap) =>
        iMap.last._2
    }
  }

  /**
   * For a fallback pathed index, only an anchor with empty data starts at its name in key order;
   * any other anchor gives an empty iterator.
   */
  def iteratorFrom(anchor: NamedSnapshot, index: IndexDefinition[_]): Iterator[NamedSnapshot] = {
    index match {
      case KeyIndex =>
        byKey.iteratorFrom(anchor.name).map { case (key, snap) => NamedSnapshot(key, snap) }
      case idx: PathedIndex =>
        resolveIndex(idx) match {
          case Left(keyMap) if anchor.data.isEmpty =>
            keyMap.iteratorFrom(anchor.name).map { case (key, snap) => NamedSnapshot(key, snap) }
          case Left(keyMap) =>
            Iterator.empty
          case Right(iMap) =>
            iMap.iteratorFrom(idx.calculateIndexValue(anchor)).map(_._2)
        }
    }
  }

  def reverseIteratorFrom(anchor: NamedSnapshot, index: IndexDefinition[_]): Iterator[NamedSnapshot] = {
    index match {
      case KeyIndex =>
        byKey.reverseIteratorFrom(anchor.name).map { case (key, snap) => NamedSnapshot(key, snap) }
      case idx: PathedIndex =>
        resolveIndex(idx) match {
          case Left(keyMap) =>
            keyMap.reverseIteratorFrom(anchor.name).map { case (key, snap) => NamedSnapshot(key, snap) }
          case Right(iMap) =>
            iMap.reverseIteratorFrom(idx.calculateIndexValue(anchor)).map(_._2)
        }
    }
  }

  def snapshotNavigator(index: IndexDefinition[_]): SnapshotChildrenNavigator = {
    index match {
      case KeyIndex =>
        SnapshotChildrenNavigator(byKey, index)
      case idx: PathedIndex =>
        resolveIndex(idx) match {
          case Left(keyMap) =>
            SnapshotChildrenNavigator(keyMap, index)
          case Right(iMap) =>
            SnapshotChildrenNavigator(iMap, idx)
        }
    }
  }

  /**
   * True for any pathed index with an entry in indexes, including one that is still IndexFallback.
   */
  def isIndexed(index: IndexDefinition[_]): Boolean = {
    index match {
      case KeyIndex => true
      case idx: PathedIndex => indexes.contains(idx)
    }
  }

  /**
   * @return A new Children with an additional index, or this one if it is already indexed by it.
   */
  def indexBy(index: IndexDefinition[_]): SnapshotChildren = {
    index match {
      case KeyIndex => this
      case idx: PathedIndex =>
        if (indexes.contains(idx)) {
          this
        } else {
          val newIndexes = indexes.updated(idx, indexChildren(idx))
          copy(indexes=newIndexes)
        }
    }
  }

  /**
   * If every child's index value is empty, the index stays IndexFallback. Otherwise all children
   * are sorted by pathedIndexOrdering into a new map.
   */
  private def indexChildren(index: PathedIndex): Either[IndexFallback.type, FbMap[PathedIndexDomain, NamedSnapshot]] = {
    val keys = new Array[PathedIndexDomain](byKey.size)
    val values = new Array[NamedSnapshot](byKey.size)
    var needsIndexing = false
    var i = 0
    byKey.foreach2{ (key, snap) =>
      val item = NamedSnapshot(key, snap)
      val indexDomainValue: PathedIndexDomain = index.calculateIndexValue(item)
      keys(i) = indexDomainValue
      values(i) = item
      needsIndexing = needsIndexing || indexDomainValue.indexValue.nonEmpty
      i += 1
    }
    if (!needsIndexing) {
      Left(IndexFallback)
    } else {
      FbSorting.sortAssociativeArrays(keys, values, 0, keys.length)(SnapshotChildren.pathedIndexOrdering)
      Right(FbMap.buildFromSortedSeqs(keys, values, keys.length)(SnapshotChildren.pathedIndexOrdering))
    }
  }
}

object SnapshotChildren {

  /**
   * Every new instance starts with PriorityIndex as a fallback, so resolveIndex accepts
   * PriorityIndex without a call to indexBy.
   */
  val DEFAULT_INDEX_MAP: Map[PathedIndex, Either[IndexFallback.type, FbMap[PathedIndexDomain, NamedSnapshot]]] = Map(PriorityIndex -> Left(IndexFallback))
  final val nameOrdering: Ordering[SnapshotKey] = keyOrdering
  final val nameTupleOrdering: Ordering[(SnapshotKey, DataSnapshotNode)] = nameOrdering.on(_._1)
  final val arrayTupleOrdering: Ordering[(Integer, DataSnapshotNode)] = Ordering.by[(Integer, DataSnapshotNode), Integer](_._1)
  /**
   * Orders by indexValue first and breaks ties by fallbackKey in nameOrdering, so two children
   * with equal values still get distinct, stable positions.
   */
  final val pathedIndexOrdering: Ordering[PathedIndexDomain] = new Ordering[PathedIndexDomain] {
    override def compare(a: PathedIndexDomain, b: PathedIndexDomain): Int = {
      val aData = a.indexValue
      val aName = a.fallbackKey
      val bData = b.indexValue
      val bName = b.fallbackKey
      val dataCmp = aData.compareTo(bData)
      if (dataCmp == 0) {
        nameOrdering.compare(aName, bName)
      } else {
        dataCmp
      }
    }
  }
  private val pathedIndexTupleOrdering: Ordering[(PathedIndexDomain, NamedSnapshot)] = Ordering.by[(PathedIndexDomain, NamedSnapshot), PathedIndexDomain](_._1)(pathedIndexOrdering)

  /**
   * Counters start at 1 text byte and 5 BSON bytes, the totals the builders also begin from.
   */
  final val Empty = new SnapshotChildren(FbMap.empty[SnapshotKey, DataSnapshotNode](nameOrdering), DEFAULT_INDEX_MAP, 0, 1L, 5L, 0)

  def apply(key: String, snap: DataSnapshotNode): SnapshotChildren = {
    Empty.put(key, snap)
  }

  /**
   * ValueIndex starts as an empty built map, because resolveIndex rejects a fallback for
   * ValueIndex. Other pathed indexes start as fallbacks and get built by addToIndexes once a child
   * is defined on them.
   */
  def newBuilder(index: IndexDefinition[_]): Builder[NamedSnapshot, SnapshotChildren] = {
    val indexMap = index match {
      case KeyIndex =>
        DEFAULT_INDEX_MAP
      case idx: PathedIndex if idx == ValueIndex =>
        DEFAULT_INDEX_MAP.updated(idx, Right(FbMap.empty[PathedIndexDomain, NamedSnapshot](pathedIndexOrdering)))
      case idx: PathedIndex =>
        DEFAULT_INDEX_MAP.updated(idx, Left(IndexFallback))
    }
    newBuilder(indexMap)
  }

  def newBuilder(indexMap: Map[PathedIndex, Either[IndexFallback.type, FbMap[PathedIndexDomain, NamedSnapshot]]]): Builder[NamedSnapshot, SnapshotChildren] = new Builder[NamedSnapshot, SnapshotChildren] {

    private def empty = Empty.copy(indexes=indexMap)

    var current = empty

    // Each element goes through put, so an empty child removes its key and every index is updated
    // on each addition.
    def +=(elem: NamedSnapshot): this.type = {
      current = current.put(elem.name, elem.data)
      this
    }

    def result(): SnapshotChildren = current

    def clear() {
      current = empty
    }
  }
}
