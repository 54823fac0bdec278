/*
 * Reads a query's inclusive end bound as a rules value; an absent query, an exclusive bound, or an
 * end equal to the index's maximum value gives null.
 */
package com.firebase.core.namespace.rules.ast.members.query

import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.ReturnTypes
import com.firebase.util.data.{Query, PathedIndexDomain, ShallowData}

object EndAt {

  def evaluate(query: Option[Query[_]]): Any = query match {
    case Some(q) if q.endBound.isInclusive && q.endBound.indexValue != q.index.maxValue =>
      q.endBound.indexValue match {
        case s: String => s
        // Child-ordered bounds hold a snapshot, turned into a plain value through ShallowData.
        case PathedIndexDomain(snap, _) => ShallowData(snap).asScala
      }
    case _ => null
  }

  def returnTypes = new ReturnTypes(Data.Types)
}
