/*
 * Super-user message named "rewrite" holding an Iterable of Path values.
 */
package com.firebase.core.namespace

import com.firebase.util.collections.path.Path

case class Rewrite(paths: Iterable[Path]) extends SuperUserMessage {
  override val name = "rewrite"
}
