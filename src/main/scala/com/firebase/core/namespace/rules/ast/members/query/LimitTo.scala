/*
 * Exposes a query's limit to rules as a Double, split by the side the limit counts from:
 * LimitToFirst for LEFT, LimitToLast for RIGHT.
 */
package com.firebase.core.namespace.rules.ast.members.query

import com.firebase.core.namespace.rules.util.ReturnTypes
import com.firebase.util.data.Query
import com.firebase.util.data.Query.Order

abstract class LimitTo(val order: Order) {
  def evaluate(query: Option[Query[_]]): Any = query match {
    case Some(query) => (query.limit, query.viewFrom) match {
      // For example, a RIGHT limit of 10 gives 10.0 to LimitToLast and null to LimitToFirst.
      case (Some(limit), Some(anOrder)) if anOrder == order => limit.toDouble
      case _ =>  null
    }
    case None => null
  }

  def returnTypes = ReturnTypes(classOf[Double])
}

object LimitToFirst extends LimitTo(Query.LEFT)
object LimitToLast extends LimitTo(Query.RIGHT)
