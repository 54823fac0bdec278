/*
 * Describes which data a view serves: a path plus either one query or a set of queries, with the
 * companion factories choosing which kind to build. Each spec maps to a ViewKey through toViewKey.
 * The Jackson annotations record the concrete class in a type property, so specs can be serialized
 * and read back.
 */
package com.firebase.core.namespace.view

import com.firebase.util.collections.path.Path
import com.firebase.util.data.{IndexDefinition, PriorityIndex, Query}
import com.fasterxml.jackson.annotation.{JsonSubTypes, JsonTypeInfo, JsonIgnoreProperties}

object ViewSpec {
  def apply(path: Path): SingleViewSpec = SingleViewSpec(path, Query.DEFAULT)

  def apply(path: Path, querySet: QuerySet): ViewSpec = {
    // A set made only of the default query is served by a single view
    if (querySet.isDefault) {
      SingleViewSpec(path, Query.DEFAULT)
    } else {
      CompoundViewSpec(path, querySet)
    }
  }

  def apply(path: Path, query: Query[_]): SingleViewSpec = SingleViewSpec(path, query)
}

@JsonIgnoreProperties(value = Array("isUntagged", "index", "compoundQuery"))
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(Array(
  new JsonSubTypes.Type(value = classOf[CompoundViewSpec], name = "compoundViewSpec"),
  new JsonSubTypes.Type(value = classOf[SingleViewSpec], name = "singleViewSpec")
))
sealed trait ViewSpec {
  def index : IndexDefinition[_]
  def isCompoundQuery: Boolean
  def isUntagged: Boolean
  def toViewKey: ViewKey
  val path : Path
}

case class CompoundViewSpec private[view] (path: Path, querySet: QuerySet) extends ViewSpec {
  // The constructor is package-private, so outside code reaches it through ViewSpec.apply, which
  // sends default sets to SingleViewSpec before this assertion runs.
  assert(isCompoundQuery, "Default queries should use SingleViewSpec")

  override val isUntagged: Boolean = true
  override val index: PriorityIndex.type = PriorityIndex
  override def isCompoundQuery: Boolean = !querySet.isDefault
  override def toViewKey: CompoundQuery = new CompoundQuery(querySet)
}

case class SingleViewSpec(path: Path, query: Query[_]) extends ViewSpec {
  override val isUntagged: Boolean = false
  override def index: IndexDefinition[_] = query.index
  override val isCompoundQuery: Boolean = false

  /**
   * A default query maps to the shared DefaultQuery key, and any other query gets its own
   * SingleQuery key.
   */
  override def toViewKey: ViewKey = {
    if (query.isDefault) {
      DefaultQuery
    } else {
      SingleQuery(query)
    }
  }
}
