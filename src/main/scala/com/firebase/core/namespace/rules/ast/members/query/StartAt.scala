/*
 * Gives a query's start bound to rules expressions: null without a query or when the bound equals
 * the index minimum, else the String key or the pathed value converted through ShallowData.
 */
package com.firebase.core.namespace.rules.ast.members.query

import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.ReturnTypes
import com.firebase.util.data.{PathedIndexDomain, Query, ShallowData}

object StartAt {
  def evaluate(query: Option[Query[_]]) = query match {
    case Some(q) =>
      if (q.startBound.indexValue != q.index.minValue) {
        q.startBound.indexValue match {
          case key: String => key
          case snap: PathedIndexDomain => ShallowData(snap.indexValue).asScala
        }
      } else null
    case None => null
  }

  def returnTypes = new ReturnTypes(Data.Types)
}
