/*
 * Reports an equality filter when the inclusive start and end bounds match, returning that shared
 * value.
 */
package com.firebase.core.namespace.rules.ast.members.query

import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.ReturnTypes
import com.firebase.util.data.Query

object EqualTo {

  def evaluate(query: Option[Query[_]]): Any = {
    val start = StartAt.evaluate(query)
    val end = EndAt.evaluate(query)

    // Both null, meaning neither bound applies, also matches here and returns null.
    if (start == end) start
    else null
  }

  def returnTypes = new ReturnTypes(Data.Types)
}
