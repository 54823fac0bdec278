/*
 * Reports as a Boolean whether a query is present and orders by key; no query gives false.
 */
package com.firebase.core.namespace.rules.ast.members.query

import com.firebase.core.namespace.rules.util.ReturnTypes
import com.firebase.util.data.{Query, KeyIndex}

object OrderByKey {
  def evaluate(query: Option[Query[_]]): Any =
    query exists { _.index == KeyIndex }

  def returnTypes = ReturnTypes(classOf[Boolean])
}
