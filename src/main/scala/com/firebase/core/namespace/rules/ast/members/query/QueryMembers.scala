/*
 * Resolves a query member name used in rules either to its declared return types or to its
 * evaluated value, dispatching each name to its own object. getReturnTypes and get accept the same
 * twelve names and return None for any other, so a new member has to be added to both matches.
 * isOrderByChild alone goes through getFunction and is handled as a context function bound to the
 * node rather than evaluated against the query.
 */
package com.firebase.core.namespace.rules.ast.members.query

import com.firebase.core.namespace.rules.ast.Node
import com.firebase.core.namespace.rules.ast.members.ContextFunction
import com.firebase.core.namespace.rules.util.ReturnTypes
import com.firebase.util.data.Query

object QueryMembers {
  def getReturnTypes(member: String): Option[ReturnTypes] = member match {
    case name@"isOrderByChild" =>
      getFunction(name).map(ctxFn => ReturnTypes(ctxFn))
    case "limitToFirst" => Some(LimitToFirst.returnTypes)
    case "limitToLast" => Some(LimitToLast.returnTypes)
    case "startAt" => Some(StartAt.returnTypes)
    case "endAt" => Some(EndAt.returnTypes)
    case "endBefore" => Some(EndBefore.returnTypes)
    case "equalTo" => Some(EqualTo.returnTypes)
    case "orderBy" => Some(OrderBy.returnTypes)
    case "orderByKey" => Some(OrderByKey.returnTypes)
    case "orderByPriority" => Some(OrderByPriority.returnTypes)
    case "orderByValue" => Some(OrderByValue.returnTypes)
    case "orderByChild" => Some(OrderByChild.returnTypes)
    case _ => None
  }

  /**
   * The value inside Some may itself be null: orderBy with no query gives Some(null), so None
   * means only an unknown name.
   */
  def get(query: Option[Query[_]], member: String, node: Node): Option[Any] = {
    member match {
      case name@"isOrderByChild" => getFunction(name).map(_.bind(node))
      case "limitToLast" => Some(LimitToLast.evaluate(query))
      case "limitToFirst" => Some(LimitToFirst.evaluate(query))
      case "startAt" => Some(StartAt.evaluate(query))
      case "endAt" => Some(EndAt.evaluate(query))
      case "endBefore" => Some(EndBefore.evaluate(query))
      case "equalTo" => Some(EqualTo.evaluate(query))
      case "orderBy" => Some(OrderBy.evaluate(query))
      case "orderByKey" => Some(OrderByKey.evaluate(query))
      case "orderByPriority" => Some(OrderByPriority.evaluate(query))
      case "orderByValue" => Some(OrderByValue.evaluate(query))
      case "orderByChild" => Some(OrderByChild.evaluate(query, node))
      case _ => None
    }
  }

  private def getFunction(member: String): Option[ContextFunction] = member match {
    case "isOrderByChild" => Some(IsOrderByChild)
    case _ => None
  }
}
