/*
 * Declares a super-user message named repair carrying a Path, with merge defaulting to false when
 * omitted.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.path.Path

case class RepairCorruption(path: Path, merge: Boolean = false) extends SuperUserMessage {
  override val name = "repair"
}
