/*
 * Single shared internal message for namespace failure recovery, counted under Internal.
 */
package com.firebase.core.namespace

import MessageNames.Internal

object RecoverNamespaceFailure extends InternalMessage {
  override val name = "recover_namespace_failure"
  override def statName = Internal
}
