/*
 * Super-user message named "debug" carrying an operation and string options.
 */
package com.firebase.core.namespace

case class Debug(debugOperation: String, options: Map[String, String]) extends SuperUserMessage {
  override val name = "debug"
}
