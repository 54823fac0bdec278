/*
 * Bundles what a suspended REST query needs: debug target, export flag, optional client info and
 * metadata.
 */
package com.firebase.core.namespace

import com.firebase.core.namespace.rules.engine.RulesDebugTarget
import com.firebase.core.util.ClientInfo

case class RestQueryCredentials(debugTarget: RulesDebugTarget, isExportRequest: Boolean, clientInfo: Option[ClientInfo], restMetadata: RestMetadata) extends SuspendedQueryCredentials
