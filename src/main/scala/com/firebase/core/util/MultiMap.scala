/*
 * An immutable map from each key to a set of values, iterated as a flat sequence of key-value
 * pairs. Each + and - builds a new instance whose map and pair count change together, or returns
 * this when nothing changes. Removing a key's last value drops the key. The companion shares one
 * empty instance and supplies a builder.
 */
package com.firebase.core.util

import scala.collection.GenTraversableOnce

// size counts key-value pairs, not keys
case class MultiMap[K, V](private val contents: Map[K, Set[V]], override val size: Int) extends Iterable[(K, V)] {
  def this() = this(Map.empty[K, Set[V]], 0)

  def asMap: Map[K, Set[V]] = {
    contents
  }

  def keys: Iterable[K] = {
    contents.keys
  }

  override def isEmpty: Boolean = {
    size == 0
  }
  
  // Walks the value set of each key in turn
  override def iterator: Iterator[(K, V)] = new Iterator[(K, V)] {
    private val keys: Iterator[K] = contents.keys.iterator
    private var key: Option[K] = None
    private var values: Iterator[V] = Iterator.empty

    override def hasNext: Boolean = values.hasNext || keys.hasNext

    override def next(): (K, V) = {
      // When the current key's values run out, the next key's set is loaded; the asserts hold only
      // while no stored set is empty, which + and - keep true.
      if (!values.hasNext) {
        if (!keys.hasNext) {
          throw new NoSuchElementException
        }
        val nextKey = keys.next
        key = Some(nextKey)
        values = get(nextKey).iterator
      }
      assert(values.hasNext)
      assert(key.isDefined)
      (key.get, values.next)
    }
  }
  
  def containsKey(key: K): Boolean = {
    contents.contains(key)
  }

  def +(element: (K, V)): MultiMap[K, V] = {
    val (key, value) = element
    contents.get(key) match {
      case Some(set) => {
        val newSet = set + value
        // If the value is already present and the set comes back as the same instance, this is
        // returned and size is not incremented.
        if (set eq newSet) this else new MultiMap(contents + (key -> newSet), size + 1)
      }
      case None => new MultiMap(contents + (key -> Set(value)), size + 1)
    }
  }

  def get(key: K): Set[V] = {
    contents.getOrElse(key, Set.empty[V])
  }

  def -(element: (K, V)): MultiMap[K, V] = {
    val (key, value) = element
    contents.get(key) match {
      case Some(set) => {
        val newSet = set - value
        // Removing an absent value returns this with size unchanged; emptying a set removes its
        // key, so keys and containsKey never report it.
        if (set eq newSet) {
          this
        } else if (newSet.isEmpty) {
          new MultiMap(contents - key, size - 1)
        } else {
          new MultiMap(contents + (key -> newSet), size - 1)
        }
      }
      case None => this
    }
  }

  def ++(xs: GenTraversableOnce[(K, V)]): MultiMap[K, V] = {
    // Pairs are folded left to right through +, so duplicates are counted once.
    xs.seq.foldLeft(this)(_ + _)
  }
}
object MultiMap {
  /**
   * It holds no pairs, so empty can cast it to any K and V.
   */
  private val Empty = new MultiMap[Any, Any]()

  def empty[K, V]: MultiMap[K, V] = Empty.asInstanceOf[MultiMap[K, V]]

  def newBuilder[K, V]: MultiMapBuilder[K, V] = new MultiMapBuilder[K, V]()
}
