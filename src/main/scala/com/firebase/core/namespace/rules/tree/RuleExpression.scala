package com.firebase.core.namespace.rules.tree

import com.firebase.core.namespace.rules.ast._
import com.firebase.core.namespace.rules.util._
import com.firebase.util.data.{DataSnapshotNode, ReadContext, SnapshotLeafNode, SnapshotNullNode}

import scala.util.{Failure, Success, Try}

/** An expression that is represented by a map of subexpressions
  *
  * @param subExpressions a key to subexpression map
  * @param location the line and column number in the source
  */
case class ObjectExpression(location: FileLocation, subExpressions: Map[String, Expression]) extends Expression {
  override def evaluateToSnapshot(context: RuleContext, errors: ErrorRecorder)(implicit rctx: ReadContext): Try[DataSnapshotNode] =
    // Starts from a null node, so an empty map gives SnapshotNullNode. After the first failure,
    // flatMap skips evaluating the remaining subexpressions.
    wrapError(subExpressions.foldLeft[Try[DataSnapshotNode]](Success(SnapshotNullNode)) {
      case (accum, (key, expr)) =>
        accum.flatMap { existing =>
          expr.evaluateToSnapshot(context, errors).map { newChild =>
            existing.set(key::Nil, newChild)
          }
        }
    }, errors, context, "Failed to evaluate expression")

  override def validate(context: ValidationContext, errors: ErrorRecorder, expectedType: RulesType): Unit =
    // Every child is validated even after one records an error, so all errors are collected.
    subExpressions.values.foreach(_.validate(context, errors, expectedType))
}

/** An expression that is represented by an array of subexpressions
 *
  * @param elements an array of expressions
  * @param location the line and column number in the source
  */
case class ArrayExpression(location: FileLocation, elements: Array[Expression]) extends Expression {
  override def evaluateToSnapshot(context: RuleContext, errors: ErrorRecorder)(implicit rctx: ReadContext): Try[DataSnapshotNode] =
    wrapError(elements.zipWithIndex.foldLeft[Try[DataSnapshotNode]](Success(SnapshotNullNode)) {
      case (accum, (expr, index)) =>
        accum.flatMap { existing =>
          expr.evaluateToSnapshot(context, errors).map { newChild =>
            // Indices become string keys, so two elements give children "0" and "1" of an
            // object-style node.
            existing.set(index.toString::Nil, newChild)
          }
        }
    }, errors, context, "Failed to evaluate expression")

  override def validate(context: ValidationContext, errors: ErrorRecorder, expectedType: RulesType): Unit =
    elements.foreach { elt => elt.validate(context, errors, expectedType) }
}

/** Expression that is represented by a single AST node
  *
  * @param expressionText the escaped string of the expression
  * @param expressionNode the [[Node node]] root of the expression AST
  * @param location the line and column number in the source
  */
case class RuleExpression(location: FileLocation, expressionText: EscapedString,
                          expressionNode: Node, length: Int) extends Expression {
  /** Recursively validate this node.
    *
    * @param context Validation-time context for this expression (e.g. available variables)
    * @param errors ErrorRecord to record errors to during validation
    * @param expectedType the type of result we expect from evaluating this node
    */
  def validate(context: ValidationContext, errors: ErrorRecorder, expectedType: RulesType) = {
    try {
      val resultTypes = expressionNode.validate(context)
      expectedType.validateReturnType(expressionNode, resultTypes)
    } catch {
      case ee: ExpressionValidationException =>
        errors.recordValidationError(new RulesValidationException(ee.getMessage,
          new FileLocation(
            location.line,
            location.column + 1 + expressionText.translatePosition(ee.getPosition)
          ), ee))
    }
  }

  /** Recursively evaluate this node as a boolean logic test.
    *
    * @param context Runtime context for evaluating this expression (e.g. available guards)
    * @param errors ErrorRecord to record errors during evaluation
    */
  def evaluate(context: RuleContext, errors: ErrorRecorder): Boolean = {
    try {
      val result = expressionNode.evaluate(context.forExpression(this))
      // An AssertionError is not an ExpressionEvaluationException and passes through the handler
      // below.
      assert(result.isInstanceOf[Boolean], "Every expression should be necessarily boolean.  We should have caught this in our validation.")
      result.asInstanceOf[Boolean]
    } catch {
      case ee: ExpressionEvaluationException =>
        errors.recordEvaluationError(new RulesEvaluationException(ee.getMessage,
          new FileLocation(
            location.line,
            location.column + 1 + expressionText.translatePosition(ee.getPosition)
          ), ee), context)
        // A failed evaluation is recorded and counts as false, so the rule is not satisfied.
        false
    }
  }

  override def evaluateToSnapshot(context: RuleContext, errors: ErrorRecorder)(implicit rctx: ReadContext): Try[DataSnapshotNode] = {
    // Errors thrown by evaluate itself and conversion failures both reach wrapError.
    wrapError(Try(expressionNode.evaluate(context.forExpression(this))).flatMap(anyToSnapshot), errors, context,
      "Failed to parse expression")
  }

  class AutoTupleError(msg: String) extends RuntimeException(msg)

  private def anyToSnapshot(raw: Any): Try[DataSnapshotNode] = {
    raw match {
      case s: String => Success(SnapshotLeafNode(s))
      case i: Int => Success(SnapshotLeafNode(i))
      case l: Long => Success(SnapshotLeafNode(l))
      case d: Double => Success(SnapshotLeafNode(d))
      case b: Boolean => Success(SnapshotLeafNode(b))
      case m: Map[_, _] =>
        mapToSnapshot(m)
      // Any Product, including a case class instance, fails here, not only tuples.
      case t: Product =>
        Failure(new AutoTupleError(s"Found a tuple ($t) in a method that accepts Any. This is likely auto-tupled"))
    }
  }

  private def mapToSnapshot(m: Map[_, _]): Try[DataSnapshotNode] = {
    m.foldLeft[Try[DataSnapshotNode]](Success(SnapshotNullNode)) {
      case (accum, (maybeStringKey, value)) =>
        accum.flatMap { existing =>
          anyToSnapshot(value).flatMap { newChild =>
            // The value is converted before the key is checked. A non-String key yields a Failure
            // from the failed cast rather than throwing.
            Try(maybeStringKey.asInstanceOf[String]).map { key =>
              existing.set(key::Nil, newChild)
            }
          }
        }
    }
  }

  /** Special function to determine if an expression is just the literal "true".  Used
    * to determine if rules are trivially satisfied.
    *
    * @return if this expression returns true regardless of context
    */
  def isAlwaysTrue: Boolean = {
    expressionNode match {
      // Only a bare TrueLiteral root counts. A compound expression such as "true && true" returns
      // false here.
      case t: TrueLiteral => true
      case _ => false
    }
  }
}
case class SingleType(name: String, cls: java.lang.Class[_]) extends RulesType {
  override def validateReturnType(node: Node, types: ReturnTypes) = {
    if (!types.isType(cls)) {
      throw Helpers.validationError(node, s"Expression must evaluate to a $name.")
    }
  }
}
case object AnyType extends RulesType {
  /**
   * Accepts every return type, so no type error is ever raised.
   */
  override def validateReturnType(node: Node, types: ReturnTypes) {}
}
sealed trait RulesType {

  /** Function to check if a return value is as expected
    *
    * @param node Node that is being checked
    * @param types actual return types of a method
    */
  def validateReturnType(node: Node, types: ReturnTypes)
}

/** Base class for nodes in the rule expression abstract syntax tree
  * to evaluate whether the tree returns a boolean
  */
sealed trait Expression {
  /**
    * @param context Runtime context for evaluating this expression (e.g. available guards)
    * @param errors Record to log evaluation errors to
    * @return snapshot of Expression
    */
  def evaluateToSnapshot(context: RuleContext, errors: ErrorRecorder)(implicit rctx: ReadContext): Try[DataSnapshotNode]

  def location: FileLocation

  /** Recursively validate this node.
    *
    * @param context Validation-time context for this expression (e.g. available variables)
    * @param errors ErrorRecord to record errors to during validation
    * @param expectedType the type of result we expect from evaluating this node
    */
  def validate(context: ValidationContext, errors: ErrorRecorder, expectedType: RulesType)

  /**
   * On failure the cause is rewrapped and recorded before being returned, so a failure nested
   * inside an ObjectExpression or ArrayExpression is recorded once at every enclosing level. The
   * column points at the expression start, with no offset within it. errorString is built only on
   * failure.
   */
  def wrapError[T](attempt: Try[T], errors: ErrorRecorder, context: RuleContext, errorString: => String) = {
    attempt match {
      case s: Success[T] => s
      case Failure(t) =>
        val evaluationException = new ExpressionEvaluationException(errorString, location.line, t)
        errors.recordEvaluationError(new RulesEvaluationException(evaluationException.getMessage,
          new FileLocation(
            location.line,
            location.column + 1
          ), evaluationException), context)
        Failure(evaluationException)
    }
  }
}
