/*
 * Reports as a Boolean whether a query is present and orders by value; no query gives false.
 */
package com.firebase.core.namespace.rules.ast.members.query

import com.firebase.core.namespace.rules.util.ReturnTypes
import com.firebase.util.data.{Query, ValueIndex}

object OrderByValue {
  def evaluate(query: Option[Query[_]]): Any =
    query exists { _.index == ValueIndex }

  def returnTypes = ReturnTypes(classOf[Boolean])
}
