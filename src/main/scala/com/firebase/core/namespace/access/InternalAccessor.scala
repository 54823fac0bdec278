/*
 * Implements `NamespaceAccessor` with fixed internal values: empty credentials, a no-op rules
 * debug target, no client info or REST metadata, and false for both `isForge` and `isExport`. Only
 * the metadata provider and the namespace manager come from the caller.
 */
package com.firebase.core.namespace.access

import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.core.namespace.NamespaceManager
import com.firebase.core.namespace.rules.engine.{RulesDebugTarget, NoOpDebugTarget}
import com.firebase.core.security.Credentials
import com.firebase.core.util.ClientInfo
import com.firebase.util.logging.Logging
import com.firebase.util.misc.Provider

class InternalAccessor(override protected val metadata: Provider[NamespaceMetadata], override private[namespace] val namespaceManager: NamespaceManager) extends NamespaceAccessor with Logging {
  /**
   * The accessor carries no caller identity, so every call it makes uses `Credentials.empty`.
   */
  override private[namespace] val currentCredentials = Credentials.empty
  override private[namespace] val rulesDebugTarget: RulesDebugTarget = NoOpDebugTarget
  override val isForge = false
  override val currentRestMetadata = None
  override val isExport = false
  override val clientInfo: Option[ClientInfo] = None
}
