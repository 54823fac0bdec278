/*
 * Resolves member names on the Http object: only "encodeURL" is known, and get pairs it with its
 * receiver and node in a BoundFunction.
 */
package com.firebase.core.namespace.rules.ast.members.http

import com.firebase.core.namespace.rules.ast.Node
import com.firebase.core.namespace.rules.ast.members.{BoundFunction, Function}

object HttpMembers {

    /**
     * Gives the Function object itself for a known name, None otherwise.
     */
    def getReturnType(member: String): Option[Any] = getFunction(member)

    def get(data: Http.type, member: String, node: Node): Option[Any] = getFunction(member) match {
      case Some(fn) => Some(new BoundFunction(data, fn, node))
      case None => None
    }

    private def getFunction(member: String): Option[Function[Http.type]] = {
      member match {
        case "encodeURL" => Some(EncodeURL)
        case _ => None
      }
    }

}
