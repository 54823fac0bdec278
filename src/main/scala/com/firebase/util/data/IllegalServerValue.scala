/*
 * Error that carries a server-value kind and a reason, and skips the stack trace.
 */
package com.firebase.util.data

import scala.util.control.NoStackTrace

case class IllegalServerValue(kind: String, reason: String) extends Exception with NoStackTrace
