package com.firebase.core.namespace.rules.ast.members.query

import com.firebase.core.namespace.rules.ast.Node
import com.firebase.core.namespace.rules.util.ReturnTypes
import com.firebase.util.collections.path.PriorityPath
import com.firebase.util.data.{PathedIndex, Query}

object OrderByChild {
  // Only a non-empty child path other than the priority path counts as ordering by child.
  def evaluate(query: Option[Query[_]], node: Node): Any = query collect {
    case Query(index @ PathedIndex(path), _, _, _, _, _) if path.nonEmpty && path != PriorityPath =>
      OrderBy(index)
  } orNull

  def returnTypes = ReturnTypes(classOf[OrderBy])
}
