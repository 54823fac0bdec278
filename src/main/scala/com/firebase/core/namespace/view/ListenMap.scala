package com.firebase.core.namespace.view

import com.firebase.core.util.MultiMap
import com.firebase.util.data.Query
import com.firebase.util.logging.Logging
import com.firebase.util.memory.MemorySize
import com.firebase.util.misc.CooldownTracker

import scala.concurrent.duration._

object ListenMap {
  /**
   * Shared starting value; every update returns a new copy, so this instance is never changed.
   */
  val Empty = ListenMap(Set.empty, MultiMap.empty, MultiMap.empty)
}

/**
 * Result of a removal, telling whether the affected key still has any listeners.
 */
sealed trait ListenRemoveResult

case object ListenersRemain extends ListenRemoveResult

case object NoListenersRemaining extends ListenRemoveResult

/**
  * Listen structure, optimized for typical cases.
  * [[defaultListeners]] has a set of listeners for the default query.
  * [[compoundListeners]] holds listeners that have subscribed to a query composed of N filters.
  * [[singleQueryListeners]] holds listeners that have subscribed to queries with zero or one filters.
  *
  * @param defaultListeners Set of listeners specifically for the default query
  * @param compoundListeners Set of listeners that represent a collection of queries
  * @param singleQueryListeners Set of listeners for queries of one filter
  */
case class ListenMap(defaultListeners: Set[UnTaggedListener],
                     compoundListeners: MultiMap[QuerySet, UnTaggedListener],
                     singleQueryListeners: MultiMap[Query[_], SingleQueryListener])
  extends Logging with MemorySize {

  /**
    * @return True if we have no listeners; false otherwise.
    */
  def isEmpty: Boolean = defaultListeners.isEmpty &&
    compoundListeners.isEmpty && singleQueryListeners.isEmpty

  /**
    * @return True if all listeners are only for the default query, false otherwise
    */
  def isDefault: Boolean = compoundListeners.isEmpty && singleQueryListeners.isEmpty

  /**
   * Vacuously true when there are no single query listeners; any compound listener makes it false.
   */
  def listenersAreUnlimitedRangeOrDefault = compoundListeners.isEmpty &&
    singleQueryListeners.keys.forall(_.limit.isEmpty)

  /**
   * Also true when only default listeners exist, so this and the unlimited check can both hold at
   * once.
   */
  def listenersAreLimitedOrDefault = compoundListeners.isEmpty &&
    singleQueryListeners.keys.forall(_.limit.nonEmpty)

  /**
   * Every default listener shares one view, so the default set adds at most 1; five default
   * listeners count the same as one.
   */
  def size: Int = math.min(defaultListeners.size, 1) + compoundListeners.size + singleQueryListeners.size

  /**
    * Look-up listeners based on given [[ViewKey]].
    * If [[ViewKey]] is for compound queries, exclude single query listeners
    * If [[ViewKey]] is for single query, exclude compound query listeners
    * If [[ViewKey]] is for default query, exclude compound and single query listeners
    *
    * @param viewKey [[ViewKey]] used to look-up listeners
    * @return All listeners for a specific [[ViewKey]]. Non existent ViewKeys or ViewKeys with no listeners are return an empty Set.
    */
  def getListenersForKey(viewKey: ViewKey): Set[Listener] = viewKey match {
    case DefaultQuery => defaultListeners.toSet
    case CompoundQuery(querySet) => compoundListeners.get(querySet).toSet
    case SingleQuery(query) => singleQueryListeners.get(query).toSet
  }

  def contains(query: Query[_]): Boolean = {
    // The default query is answered from defaultListeners, not from the single query map.
    if(query.isDefault) defaultListeners.nonEmpty
    else singleQueryListeners.containsKey(query)
  }

  def contains(querySet: QuerySet): Boolean = compoundListeners.containsKey(querySet)

  /** Insertion. Updates the underlying collection depending on the inserted elements [[ViewKey]]*/
  def updated(listener: FallbackListener): ListenMap = this.copy(defaultListeners = defaultListeners + listener)

  def updated(querySet: QuerySet, listener: CompoundListener): ListenMap = {
    // Compound keys must never be the default query; default listeners go through updatedDefault.
    assert(!querySet.isDefault)
    this.copy(compoundListeners = compoundListeners + (querySet -> listener))
  }

  def updatedDefault(query: Query[_], listener: UnTaggedListener): ListenMap = {
    assert(query.isDefault)
    this.copy(defaultListeners = defaultListeners + listener)
  }

  def updated(query: Query[_], listener: SingleQueryListener): ListenMap = {
    this.copy(singleQueryListeners = singleQueryListeners + (query -> listener))
  }

  //== Removal ==//

  def removed(querySet: QuerySet, listener: CompoundListener)(implicit ct: CooldownTracker): (ListenMap, ListenRemoveResult) = {
    assert(!querySet.isDefault)
    val newCompoundListeners = compoundListeners - (querySet -> listener)
    // An unchanged instance means the pair was absent, so the removal is treated as invalid
    // instead of copying.
    if(newCompoundListeners eq compoundListeners) onInvalidRemove(s"Compound listener: $querySet")
    else (this.copy(compoundListeners = newCompoundListeners), shouldRemove(newCompoundListeners.containsKey(querySet)))
  }

  def removedDefault(listener: UnTaggedListener)(implicit ct: CooldownTracker): (ListenMap, ListenRemoveResult) = {
    val newDefaultListeners = defaultListeners - listener
    if(defaultListeners eq newDefaultListeners) onInvalidRemove(s"Default listener")
    else (this.copy(defaultListeners = newDefaultListeners), shouldRemove(newDefaultListeners.nonEmpty))
  }

  def removed(query: Query[_], listener: SingleQueryListener)(implicit ct: CooldownTracker): (ListenMap, ListenRemoveResult) = {
    val newSingleQueryListeners = singleQueryListeners - (query -> listener)
    if(newSingleQueryListeners eq singleQueryListeners) onInvalidRemove(s"Single query listener: $query")
    else (this.copy(singleQueryListeners = newSingleQueryListeners), shouldRemove(newSingleQueryListeners.containsKey(query)))
  }

  /**
   * Warns at most once every five minutes through the cooldown tracker, then returns this map
   * unchanged with ListenersRemain, so a stray removal never reports a key as emptied.
   */
  private[this] def onInvalidRemove(description: String)(implicit ct: CooldownTracker): (ListenMap, ListenRemoveResult) = {
    val logLine = s"Tried to remove a non-existent listener: $description"
    ct.doOncePer(
      5.minutes,
      warn(logLine, new IllegalStateException(logLine))
    )
    (this, ListenersRemain)
  }

  /**
    * Determines whether or not any listeners remain.
    */
  def shouldRemove(stillPresent: Boolean): ListenRemoveResult = if (stillPresent) ListenersRemain else NoListenersRemaining

  /**
   * Keys are the query strings, and each value is that key's listener count.
   */
  def toMap: Map[String, Int] = {
    val builder = Map.newBuilder[String, Int]

    if (defaultListeners.nonEmpty) builder += Query.DEFAULT.toString -> defaultListeners.size

    if (compoundListeners.nonEmpty) {
      compoundListeners.asMap.foreach { case (querySet, listeners) =>
        builder += querySet.toString -> listeners.size
      }
    }

    if (singleQueryListeners.nonEmpty) {
      singleQueryListeners.asMap.foreach { case (query, listeners) =>
        builder += query.toString -> listeners.size
      }
    }

    builder.result()
  }

  override def toString = {
    val compoundSizes = compoundListeners.asMap.mapValues(_.size)
    val singleQuerySizes = singleQueryListeners.asMap.mapValues(_.size)
    s"ListenMap(default=${defaultListeners.size}, compound=$compoundSizes, single=$singleQuerySizes)"
  }

  override def memorySize: Long = 0
}
