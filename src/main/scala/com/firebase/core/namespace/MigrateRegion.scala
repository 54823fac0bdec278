package com.firebase.core.namespace

import com.firebase.core.persistence.backend.fbkv.TermInfo

/**
  * Migrate our region.
  *
  * @param targetRegion      The new region
  * @param transientPauseId  The ID of the pause tied to the migration
  * @param termInfo          The new term info
  */
case class MigrateRegion(targetRegion: String, transientPauseId: String, termInfo: TermInfo)
  extends SuperUserMessage
    with ShutdownNamespaceMessage {
  /**
   * Mixes in ShutdownNamespaceMessage like WipeOut, and carries a new termInfo, unlike
   * ChangeMembership.
   */
  override val name = "migrate_region"
}
