/*
 * Provides buffered, repositionable iterators over a snapshot's children, built from either a
 * name-keyed map or a map keyed by pathed index values. The trait keeps a one-element lookahead
 * (hd, hdDefined) over an underlying iterator that newIter supplies. skipTo replaces that iterator
 * with one starting at a given child and drops any peeked element. The companion's apply overloads
 * choose the concrete navigator from the map's key type.
 */
package com.firebase.util.data

import com.firebase.util.collections.map.FbMap
import com.firebase.util.data.`package`._

import scala.collection.{BufferedIterator, Iterator}

object SnapshotChildrenNavigator {

  /**
   * hasNext is false here because nothing is ever defined, while head, next and skipTo all reach
   * newIter and throw.
   */
  val empty: SnapshotChildrenNavigator = new SnapshotChildrenNavigator {
    override protected def newIter(from : Option[NamedSnapshot] = None) = throw new UnsupportedOperationException("Cannot instantiate iterator for empty navigator")
  }

  def apply(m : FbMap[SnapshotKey, DataSnapshotNode], index : IndexDefinition[_]) : SnapshotChildrenNavigator = new SnapshotChildrenMapNavigator(m, index)

  def apply(m : FbMap[PathedIndexDomain, NamedSnapshot], index : PathedIndex) : SnapshotChildrenNavigator = new SnapshotChildrenIndexMapNavigator(m, index)

}

/**
  * Buffered iterator over a snapshot's children that can be repositioned with skipTo.
  */
trait SnapshotChildrenNavigator extends BufferedIterator[NamedSnapshot] {

  protected var hd : NamedSnapshot = _
  protected var hdDefined : Boolean = false

  protected var iter : Iterator[NamedSnapshot] = _
  protected var iterDefined : Boolean = false

  def head : NamedSnapshot = {
    if (!hdDefined) {
      hd = next()
      hdDefined = true
    }
    hd
  }

  /**
   * If head already peeked, that element is returned and the peek cleared. Otherwise the iterator
   * is pulled, and created on first use.
   */
  override def next() : NamedSnapshot = {
    if(hdDefined) {
      hdDefined= false
    } else {
      if(!iterDefined) {
        iter = newIter(None)
        iterDefined = true
      }
      hd = iter.next()
    }

    hd
  }

  protected def newIter(from : Option[NamedSnapshot] = None) : Iterator[NamedSnapshot]

  override def isEmpty : Boolean = !hasNext

  /**
   * An iterator that was never created counts as exhausted, so the subclasses build theirs at
   * construction.
   */
  def hasNext : Boolean = hdDefined || iterDefined && iter.hasNext

  def skipTo(dest : NamedSnapshot) : Unit = {
    iter = newIter(Some(dest))
    iterDefined = true
    hdDefined = false
  }

}

private class SnapshotChildrenMapNavigator(treeMap : FbMap[SnapshotKey, DataSnapshotNode], index : IndexDefinition[_]) extends SnapshotChildrenNavigator {

  // Created eagerly so hasNext reports children before the first next.
  iter = newIter()
  iterDefined = true

  override def newIter(from : Option[NamedSnapshot] = None) : Iterator[NamedSnapshot] = {
    val iter = from match {
      case None => treeMap.iterator
      case Some(start) => index match {
        case KeyIndex => treeMap.iteratorFrom(start.name)
        case _ => {
          // a start that the index covers yields no children here
          if (index.isDefinedOn(start)) Iterator.empty
          else treeMap.iteratorFrom(start.name)
        }
      }
    }

    iter.map { case (name, snap) => NamedSnapshot(name, snap)}
  }

}

private class SnapshotChildrenIndexMapNavigator(m : FbMap[PathedIndexDomain, NamedSnapshot], index : PathedIndex) extends SnapshotChildrenNavigator {

  iter = newIter()
  iterDefined = true

  override protected def newIter(from : Option[NamedSnapshot] = None) : Iterator[NamedSnapshot] = {
    from match {
        case None => m.iterator.map(_._2)
        // The start snapshot is turned into its index value, because this map's keys are index
        // values rather than names.
        case Some(start) => m.iteratorFrom(index.calculateIndexValue(start)).map(_._2)
    }
  }

}
