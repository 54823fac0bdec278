/*
 * Looks up, by name, the functions that can be called as members of a Data value. getReturnType
 * gives back the Function object itself rather than a type. get binds that Function to the
 * receiver and call node as a BoundFunction. Unknown names give None from both.
 */
package com.firebase.core.namespace.rules.ast.members.data

import com.firebase.core.namespace.rules.ast.members.{ BoundFunction, Function }
import com.firebase.core.namespace.rules.ast.Node
import com.firebase.core.namespace.rules.data.Data

object DataMembers {
  def getReturnType(member: String): Option[Any] = getFunction(member)

  def get(data: Data, member: String, node: Node): Option[Any] =
    getFunction(member).map(new BoundFunction[Data](data, _, node))

  private def getFunction(member: String): Option[Function[Data]] = member match {
    case "child" =>
      Some(Child)
    case "exists" =>
      Some(Exists)
    case "getPriority" =>
      Some(GetPriority)
    case "hasChild" =>
      Some(HasChild)
    case "hasChildren" =>
      Some(HasChildren)
    case "isBoolean" =>
      Some(IsBoolean)
    case "isNumber" =>
      Some(IsNumber)
    case "isString" =>
      Some(IsString)
    case "parent" =>
      Some(Parent)
    case "val" =>
      Some(Val)
    case _ =>
      None
  }
}
