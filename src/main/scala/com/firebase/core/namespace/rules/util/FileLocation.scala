package com.firebase.core.namespace.rules.util

/*
Utility class that contains a line and column representing a location in a source file.
 */
case class FileLocation (line: Int, column: Int) {
  override def toString(): String = {
    // Renders as line:column; for example, FileLocation(3, 7) prints 3:7.
    s"$line:$column"
  }
}
