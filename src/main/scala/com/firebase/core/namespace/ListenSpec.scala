/*
 * A listen subscription is serialized by a "type" name and exposes the path of its view spec and,
 * where one applies, the query.
 */
package com.firebase.core.namespace

import com.fasterxml.jackson.annotation.{ JsonSubTypes, JsonTypeInfo }
import com.firebase.core.namespace.view.{ SingleViewSpec, ViewSpec }
import com.firebase.util.data.Query

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(Array(
  new JsonSubTypes.Type(value = classOf[TaggedListen], name = "taggedListen"),
  new JsonSubTypes.Type(value = classOf[UnTaggedListen], name = "unTaggedListen")
))
trait ListenSpec {
  def viewSpec: ViewSpec
  def path = viewSpec.path
  /**
   * A tagged listen always has a query, while an untagged listen has one only when its spec is a
   * SingleViewSpec.
   */
  def query: Option[Query[_]] = this match {
    case TaggedListen(_, spec)   => Some(spec.query)
    case UnTaggedListen(spec)    => spec match {
      case SingleViewSpec(_, q) => Some(q)
      case _ => None
    }
  }

}
