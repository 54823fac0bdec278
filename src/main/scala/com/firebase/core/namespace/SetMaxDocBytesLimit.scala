/*
 * Super-user message setting a required, non-optional maximum document byte limit.
 */
package com.firebase.core.namespace

case class SetMaxDocBytesLimit(newMax: Long) extends SuperUserMessage {
  override val name = "set_max_doc_bytes_limit"
}
