/*
 * Wraps a query's index definition as an OrderBy value for rules expressions: factory methods
 * build one per index kind, evaluate lifts a present query's index or gives null without a query,
 * and toString names the kind.
 */
package com.firebase.core.namespace.rules.ast.members.query

import com.firebase.core.namespace.rules.util.ReturnTypes
import com.firebase.util.collections.path.Path
import com.firebase.util.data.{IndexDefinition, Query, PriorityIndex, ValueIndex, KeyIndex, PathedIndex}

object OrderBy {
  def key = OrderBy(KeyIndex)
  def value = OrderBy(ValueIndex)
  def priority = OrderBy(PriorityIndex)
  def child(path: Path) = OrderBy(new PathedIndex(path))

  def evaluate(query: Option[Query[_]]): Any = query match {
    case Some(q) => OrderBy(q.index)
    case None => null
  }

  def returnTypes = ReturnTypes(classOf[OrderBy])
}

case class OrderBy(index: IndexDefinition[_]) {
  override def toString = index match {
    case KeyIndex => "OrderByKey"
    case ValueIndex => "OrderByValue"
    case PriorityIndex => "OrderByPriority"
    // A child index renders as its path's string form wrapped in single quotes.
    case PathedIndex(path) => "'" + path + "'"
  }
}
