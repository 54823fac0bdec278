/*
 * Super-user message requesting migration to a target persistence, with optional overrides;
 * migrateData defaults to true.
 */
package com.firebase.core.namespace

case class MigratePersistence(
  targetPersistence: String,
  nodeCountOverride: Option[Long] = None,
  migrateData: Boolean = true,
  transientPauseUUID: Option[String] = None) extends SuperUserMessage {
  override val name = "migrate_persistence"
}
