/*
 * Exception for JSON parse failures that keeps the FileLocation of the fault, readable through
 * getLocation and shown as line:column by toString.
 */
package com.firebase.core.namespace.rules.json

import com.firebase.core.namespace.rules.util.FileLocation

/**
 * Thrown on JSON parsing errors.
 */
class JSONParseException(message: String, location: FileLocation, cause: Exception = null) extends Exception(message, cause) {

  def getLocation: FileLocation = {
    return location
  }

  override def toString(): String = {
    var className: String = getClass.getName
    // Without a message it falls back to "Parse error", giving for instance "<class name>: 3:7:
    // Parse error".
    var message: String = if (getLocalizedMessage != null) getLocalizedMessage else "Parse error"
    var lineCol: String = location.line + ":" + location.column
    return className + ": " + lineCol + ": " + message
  }
}
