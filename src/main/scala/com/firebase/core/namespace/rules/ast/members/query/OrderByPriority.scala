/*
 * Reports as a Boolean whether a query is present and orders by priority; a missing query yields
 * false.
 */
package com.firebase.core.namespace.rules.ast.members.query

import com.firebase.core.namespace.rules.util.ReturnTypes
import com.firebase.util.data.{PriorityIndex, Query}

object OrderByPriority {
  def evaluate(query: Option[Query[_]]): Any =
    query exists { _.index == PriorityIndex }

  def returnTypes = ReturnTypes(classOf[Boolean])
}
