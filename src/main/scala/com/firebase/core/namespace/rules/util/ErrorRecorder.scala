/*
 * Keeps rules-engine exceptions in the order recorded, so callers can test for any, list them, or
 * render them one per line; evaluation errors are also logged to the context's debug target.
 */
package com.firebase.core.namespace
package rules
package util
import scala.collection.mutable.ListBuffer
import scala.collection.mutable.StringBuilder

class ErrorRecorder {
  private val mErrors = new ListBuffer[RulesEngineException]

  def hasErrors: Boolean = !mErrors.isEmpty

  def errorString(): String = {
    val errorString = new StringBuilder
    for (evaluationError <- mErrors) {
      errorString.append(evaluationError.toErrorString)
      // Each error ends with a newline, including the last, and no errors gives an empty string.
      errorString.append("\n")
    }
    errorString.toString
  }

  def allErrors(): List[RulesEngineException] = mErrors.toList

  def recordValidationError(err: RulesValidationException): Unit = {
    mErrors += err
  }

  def recordEvaluationError(ree: RulesEvaluationException, context: RuleContext): Unit = {
    context.static.debugTarget.logException(ree)
    mErrors += ree
  }
}
