/*
 * Closed set of reasons a namespace may be disabled. Each reason pairs a name string with a
 * Behavior value that groups reasons by effect, with NotDisabled mapping to ACTIVE.
 */
package com.firebase.core.metadata

sealed abstract class DisabledReason(val name: String, val behavior: DisabledReason.Behavior.Value)

object DisabledReason {
  
  object Behavior extends Enumeration {
    type Behavior = Value
    val ACTIVE, DISABLED, DEACTIVATED, DELETED = Value
  }

  case object NotDisabled extends DisabledReason("NOT_DISABLED", DisabledReason.Behavior.ACTIVE)

  case object Console extends DisabledReason("REASON_CONSOLE", DisabledReason.Behavior.DISABLED)

  case object ReasonPublicAPIDeleted extends DisabledReason("REASON_PUBLIC_API_DELETED", DisabledReason.Behavior.DELETED)

  /**
   * Purging and public-API deletion both map to DELETED, so behavior alone cannot tell them apart.
   */
  case object ReasonPurging extends DisabledReason("REASON_PURGING", DisabledReason.Behavior.DELETED)
    
}
