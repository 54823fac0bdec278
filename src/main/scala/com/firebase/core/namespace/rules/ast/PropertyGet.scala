/*
 * Evaluates and type-checks a property access such as target.property or target[property] in a
 * rules expression. Evaluation first turns the property value into a name, then dispatches on the
 * runtime kind of the target: JSON children, Data members, string members, the query module or the
 * http module. Validation mirrors that dispatch using the statically known return types of the
 * target. JSON targets accept any string or number property. Every other target needs the property
 * to be a string literal so the member's return type can be looked up.
 */
package com.firebase.core.namespace.rules.ast

import Helpers.{evaluationError, validationError, validateTypesIntersect}
import Helpers.doubleToString
import com.firebase.core.namespace.rules.ast.members.http.Http
import com.firebase.core.namespace.rules.ast.members.http.HttpMembers
import com.firebase.core.namespace.rules.ast.members.string.StringMembers
import com.firebase.core.namespace.rules.ast.members.data.DataMembers
import com.firebase.core.namespace.rules.ast.members.query.QueryMembers
import com.firebase.core.namespace.rules.ast.members.query.QueryModule
import com.firebase.core.namespace.rules.data.Data
import com.firebase.core.namespace.rules.util.{ExpressionContext, JSONData, ReturnTypes, Span, ValidationContext}

case class PropertyGet(target: Node, property: Node, span: Span) extends Node {
  override def innerEvaluate(context: ExpressionContext) = {
    val targetVal = target.evaluate(context)
    val propertyVal = property.evaluate(context)
    // Only strings and numbers can name a property; booleans, null or other values are rejected at
    // evaluation time.
    val propertyName = propertyVal match {
      case s: String => s
      // e.g. foo[3] is interpreted as foo['3'].
      case n: Double => doubleToString(n)
      case _ => throw evaluationError(property, "Invalid property access.")
    }

    targetVal match {
      // JSON targets have no member table: any name is looked up directly as a child.
      case a: JSONData => a.child(propertyName)
      case a: Data => DataMembers.get(a, propertyName, property).getOrElse(assert(false,
        "Tried to access incorrect data function " + propertyName + ".  This should have been caught in validate()."))
      case a: String => StringMembers.get(a, propertyName, property).getOrElse(throw evaluationError(this, "Invalid property access: No property '" + propertyName + "' on string. (string was '"+a+"')"))
      // The query module is a singleton, so its members read the query from the evaluation context
      // rather than from the target value.
      case QueryModule => QueryMembers.get(context.query, propertyName, property).getOrElse(throw evaluationError(this, "Invalid property access: No property '" + propertyName + "' on query."))
      case a: Http.type => HttpMembers.get(a, propertyName, property).getOrElse(throw evaluationError(this, "Invalid property access: No property '" + propertyName + "' in http module."))
      // Type patterns never match null, so a null target falls past the typed cases and is caught
      // here rather than by the final catch-all.
      case null => throw evaluationError(this, "Invalid property access: target object is null.")
      case _ => throw evaluationError(this, "Invalid property access: target is not an object.")
    }
  }

  override def validate(context: ValidationContext): ReturnTypes = {
    val targetTypes = target.validate(context)
    // The target is validated with the caller's context, but the property is validated with string
    // literals not treated as paths, so a literal like 'uid' stays a plain name.
    val propertyTypes = property.validate(context.validateStringLiteralAsPath(false))

    // JSON is detected with contains while Data uses isType; both feed the dispatch below.
    val isJSON = targetTypes.contains(classOf[JSONData])
    val isData = targetTypes.isType(classOf[Data])

    // If the property is explicitly of type StringLiteral it is possible to determine the
    // return type of certain properties, e.g. newData.child, data.child,
    // String functions.
    val opt_propertyName = property match {
      case StringLiteral(name, _) => Some(name)
      case _ => None
    }

    assert(!isJSON || !isData,
      "PropertyGet target could be either 'auth' or Data?  That shouldn't happen.")

    if (isJSON) {
      // The property must be able to be a number or a string, matching the two cases accepted by
      // innerEvaluate.
      validateTypesIntersect(this, propertyTypes, ReturnTypes(classOf[Double], classOf[String]), "Invalid property access on 'auth' object.")

      // getReturnType yields an Option, so map gives a nested Option that getOrElse(None)
      // flattens; a name that is not a string member yields None.
      var stringFunction = opt_propertyName.map((propertyName) => StringMembers.getReturnType(propertyName)).getOrElse(None)
      if (stringFunction.isDefined) {
        // returns an auth/more JSON OR a String function
        new ReturnTypes(JSONData.Types :+ stringFunction.get)
      } else {
        // Normal return. e.g. auth.uid
        new ReturnTypes(JSONData.Types)
      }
    } else {
      // Outside JSON a computed property, e.g. data[someVar], cannot be resolved statically and is
      // rejected.
      opt_propertyName match {
        case None => throw validationError(this, "Invalid property access.")
        case Some(propertyName) =>
          // Checks run in a fixed order (Data, String, query module, http), so a target whose
          // types match several kinds is treated as the first that matches.
          if (isData) {
            DataMembers.getReturnType(propertyName).map((a) => ReturnTypes(a)).getOrElse(throw validationError(this, "No such method/property '"+propertyName+"'."))
          } else if (targetTypes.contains(classOf[String])) {
            ReturnTypes(StringMembers.getReturnType(propertyName).getOrElse(throw validationError(this, "No such method/property '"+propertyName+"'.")))
          } else if (targetTypes.contains(QueryModule)) {
            // Query members already supply a full ReturnTypes, so unlike the other branches the
            // result is not wrapped again.
            QueryMembers.getReturnTypes(propertyName).getOrElse(throw validationError(this, "No such method/property '"+propertyName+"'."))
          } else if (targetTypes.contains(Http)) {
            ReturnTypes(HttpMembers.getReturnType(propertyName).getOrElse(throw validationError(this, "No such method/property '"+propertyName+"'.")))
          } else {
            throw validationError(this, "Invalid property access: target is not an object.")
          }
      }
    }

  }
}
