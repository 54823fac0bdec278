/*
 * Defines the rules engine's validation and evaluation exceptions, which share a sealed trait that
 * requires a FileLocation. toErrorString prefixes the message with a one-based line:column, while
 * each class's toString prints the class name and the raw location.
 */
package com.firebase.core.namespace.rules.util

object RulesEngineException {
  def formatLocation(location: FileLocation) : String = {
    s"${ location.line + 1 }:${ location.column + 1 }"
  }
}
sealed trait RulesEngineException extends Exception {
  def location: FileLocation
  final def toErrorString: String = s"${ RulesEngineException.formatLocation(location) }: $getMessage"
}

class RulesValidationException(
  message: String,
  val location: FileLocation,
  cause: Exception = null)
extends Exception(message, cause) with RulesEngineException {
  override def toString: String = {
    val className = getClass.getName
    // A null message falls back to a fixed per-class label.
    val message = if (getLocalizedMessage == null) "Rules error" else getLocalizedMessage
    s"$className: ${ location.toString }: $message"
  }
}

/**
 * Parent class for all exceptions thrown during rule evaluation
 */
class RulesEvaluationException(
  message: String,
  val location: FileLocation,
  cause: Exception = null)
extends Exception(message, cause) with RulesEngineException {
  override def toString: String = {
    val className = getClass.getName
    val message = if (getLocalizedMessage == null) "Runtime error" else getLocalizedMessage
    s"$className: ${location.toString}: $message"
  }
}
