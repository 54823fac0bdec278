/*
 * Super-user message carrying a Project; only this package can construct it.
 */
package com.firebase.core.namespace

import com.firebase.core.metadata.Project

case class SetProject private[namespace] (project: Project) extends SuperUserMessage {
  override val name = "set_project"
}
