/*
 * Resolves member names accessed on a string. "length" is a numeric property, and a fixed set of
 * names maps to function objects. getReturnType gives the static answer, get binds to an actual
 * string value, and unknown names yield None.
 */
package com.firebase.core.namespace.rules.ast.members.string

import com.firebase.core.namespace.rules.ast.Node
import com.firebase.core.namespace.rules.ast.members.{BoundFunction, Function}

object StringMembers {
	def getReturnType(member: String): Option[Any] = {
		member match {
			case "length" => Some(classOf[Double])
			// For functions this returns the Function object itself rather than a class.
			case _ => getFunction(member)
		}
	}

	def get(string: String, member: String, node: Node): Option[Any] = member match {
		// "abc".length gives Some(3.0), matching the Double reported by getReturnType.
		case "length" => Some(string.length.toDouble)
		// Pairs the matching function object with the receiver string and this node.
		case _ => getFunction(member).map(new BoundFunction(string, _, node))
	}

	private def getFunction(member: String): Option[Function[String]] = member match {
		case "beginsWith" => Some(BeginsWith)
		case "contains" => Some(Contains)
		case "endsWith" => Some(EndsWith)
		case "replace" => Some(Replace)
		case "toLowerCase" => Some(ToLowerCase)
		case "toUpperCase" => Some(ToUpperCase)
		case "matches" => Some(Matches)
		case _ => None
	}
}
