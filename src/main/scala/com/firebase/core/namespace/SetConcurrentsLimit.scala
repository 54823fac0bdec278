/*
 * Super-user message setting an optional concurrents limit, named set_concurrents.
 */
package com.firebase.core.namespace

case class SetConcurrentsLimit(limit: Option[Long]) extends SuperUserMessage {
  override val name = "set_concurrents"
}
