/*
 * Resolves a bare name in a rule expression. validate maps built-in names to their return types,
 * and it rejects unknown variables and newData inside read rules. innerEvaluate maps the same
 * names to context values or module objects. Any other name is looked up among the context's
 * variables, which relies on validate having already rejected unknown names.
 */
package com.firebase.core.namespace.rules.ast

import com.firebase.core.namespace.rules.ast.members.http.Http
import com.firebase.core.namespace.rules.ast.members.query.{OrderBy, QueryModule}
import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util._

case class Identifier(identifier: String, span: Span) extends Node {
  def innerEvaluate(context: ExpressionContext): Any = {
    identifier match {
      case "data" => context.data
      case "root" => context.root
      case "newData" => context.newData
      case "auth" => context.auth
      case "now" => context.now
      case "query" => QueryModule
      case "OrderByKey" => OrderBy.key
      case "OrderByValue" => OrderBy.value
      case "OrderByPriority" => OrderBy.priority
      case "http" => Http
      // Falls back to the first context variable with a matching name. A missing name throws an
      // AssertionError rather than a validation exception.
      case s: String => context.variables.find(v => v.name == s).map(v => v.value)
        .getOrElse(throw new AssertionError(s"Encountered unknown identifier " +
          s"'${s}'.  This should have been caught in validate()."))
    }
  }

  def validate(context: ValidationContext) = identifier match {
    case "data" => ReturnTypes(classOf[Data])
    case "root" => ReturnTypes(classOf[Data])
    case "newData" => {
      if (context.isRead) {
        throw Helpers.validationError(this, "newData is invalid in .read expressions.")
      }
      ReturnTypes(classOf[Data])
    }
    case "auth" => new ReturnTypes(JSONData.Types)
    case "now" => ReturnTypes(classOf[Double])
    case "query" => ReturnTypes(QueryModule)
    case "OrderByKey" => ReturnTypes(classOf[OrderBy])
    case "OrderByValue" => ReturnTypes(classOf[OrderBy])
    case "OrderByPriority" => ReturnTypes(classOf[OrderBy])
    case "http" => ReturnTypes(Http)
    case s: String => {
      if (!context.variables.contains(s)) {
        throw Helpers.validationError(this, s"Unknown variable '$s'.")
      }

      // Every known variable is typed as a String, whatever its runtime value.
      ReturnTypes(classOf[String])
    }
  }
}
