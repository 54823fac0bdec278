/*
 * Exception that carries an integer position with its message and cause, and prints as class name,
 * position, then message or a fixed text when none is set.
 */
package com.firebase.core.namespace.rules.util

class ExpressionEvaluationException (message: String, position: Int,
                                     cause: Throwable = null) extends Exception(message, cause) {

  def getPosition = position

  override def toString() =
    s"${this.getClass.getName}: $position: ${if (getLocalizedMessage != null) getLocalizedMessage else "Runtime error"}"
}
