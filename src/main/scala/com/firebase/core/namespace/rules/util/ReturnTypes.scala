package com.firebase.core.namespace.rules.util

import com.firebase.core.namespace.rules.ast.members.Function
import com.firebase.core.namespace.rules.ast.members.query.{OrderBy, QueryModule}
import com.firebase.core.namespace.rules.ast.members.http.Http
import com.firebase.core.namespace.rules.data.Data
import dk.brics.automaton.RunAutomaton

object ReturnTypes {
  implicit def ReturnTypes2Array(returnTypes: ReturnTypes) : IndexedSeq[Any] = returnTypes.types
  /**
   * Taking x apart from xs makes an empty argument list impossible here; the constructor assertion
   * still guards direct construction.
   */
  def apply(x: Any, xs: Any*): ReturnTypes = {
    val array = new Array[Any](xs.length + 1)
    array(0) = x
    var i = 1
    xs.iterator.foreach { x =>
      array(i) = x
      i += 1
    }
    new ReturnTypes(array)
  }

  private val ValidTypes = JSONData.Types
    .union(Data.Types)
    .:+(classOf[Data])
    .:+(classOf[RunAutomaton])
    .:+(QueryModule)
    .:+(classOf[OrderBy])
    .:+(Http)

  private def isValidType(typ: Any): Boolean = {
    // Function values pass by runtime type rather than by membership in ValidTypes.
    ValidTypes.contains(typ) || typ.isInstanceOf[Function[_]]
  }
}

/**
 * Stores a precalculated list of return values so we don't have to recalculate
 * them for each use.
 * Return types are strictly enforced.
 *
 * @param types A list of different types as classes.
 */
class ReturnTypes(
  private val types : IndexedSeq[Any]
) {
  assert(types.nonEmpty, "ReturnTypes should never be empty.")
  types.foreach(t => assert(ReturnTypes.isValidType(t), t.toString + " is not a valid return type."))

  def intersects(other: ReturnTypes) = types.exists(other.types.contains)

  /**
   * True only for a single-type set, so ReturnTypes(a, b).isType(a) is false.
   */
  def isType(typ : Any) = types.length == 1 && types(0) == typ
}
