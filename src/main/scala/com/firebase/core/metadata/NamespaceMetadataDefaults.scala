/*
 * Builds the first metadata record for a newly created namespace. A NamespaceMetadataDefaults
 * instance holds defaults for rules, persistence backend, document size limit and triggers.
 * newNamespaceMetadata merges these with per-request NamespaceCreationOptions and fixed starting
 * values into a NamespaceMetadata. The companion's apply builds a defaults instance where only the
 * document size limit is chosen.
 */
package com.firebase.core.metadata

import com.firebase.core.metadata.NamespaceMetadata._
import com.firebase.core.namespace.rules.DEFAULT_RULES
import com.firebase.util.triggers.TriggerDefinition

/**
 * Constructor defaults apply only when a caller omits them, and maxDocBytesLimit and triggers have
 * no default, so they must always be passed.
 */
case class NamespaceMetadataDefaults(state: NamespaceState = Running,
                                     rules: String = DEFAULT_RULES,
                                     persistenceBackend: String = "default",
                                     maxDocBytesLimit: Long,
                                     triggers: Set[TriggerDefinition]) {

  /**
   * Every property is wrapped in a VersionedProperty stamped with creationTime, so all of them
   * start at the same version, and creationTime is also stored as the createdAt value.
   */
  def newNamespaceMetadata(namespace: String,
                           options: NamespaceCreationOptions,
                           creationTime: Long) =
    // Option values take precedence over instance defaults: a None backend becomes this instance's
    // persistenceBackend, a None plan becomes FreePlan, and a None region becomes
    // REGION_US_CENTRAL1. The name is lowercased, so "MyDb" is stored as "mydb".
    NamespaceMetadata(
      authConfig = VersionedProperty(creationTime, ""),
      cloudLoggingEnabled = VersionedProperty(creationTime, false),
      concurrentsLimit = VersionedProperty(creationTime, None),
      createdAt = VersionedProperty(creationTime, creationTime),
      databaseType = VersionedProperty(creationTime, DatabaseType.Internal),
      defaultWriteSizeLimit =
        VersionedProperty(creationTime, WriteSizeLimit.Large),
      disabledByUserReason =
        VersionedProperty(creationTime, DisabledReason.NotDisabled),
      enforceBillingQuota = VersionedProperty(creationTime, true),
      forgeDataEnabled = VersionedProperty(creationTime, true),
      legalRemovalRequested = VersionedProperty(creationTime, ""),
      logByteAllocations = VersionedProperty(creationTime, false),
      logEncodingAllocations = VersionedProperty(creationTime, false),
      maxDataCacheSize = VersionedProperty(creationTime, None),
      maxDocBytesLimit =
        VersionedProperty(creationTime, maxDocBytesLimit),
      namespace = namespace.toLowerCase,
      nssDomainOverride = VersionedProperty(creationTime, ""),
      overBandwidthQuota = VersionedProperty(creationTime, false),
      overStorageQuota = VersionedProperty(creationTime, false),
      persistenceBackend = VersionedProperty(
        creationTime,
        options.persistenceBackend.getOrElse(persistenceBackend)),
      project = VersionedProperty(creationTime, options.project),
      projectAppcheckConfig = VersionedProperty(creationTime, None),
      projectPlan = VersionedProperty(
        creationTime,
        options.plan.getOrElse[Plan](FreePlan)),
      projectTriggers = VersionedProperty(creationTime, Set.empty),
      projectWipeoutState =
        VersionedProperty(creationTime, WipeoutState.Active),
      readConcurrency = VersionedProperty(creationTime, None),
      region = VersionedProperty(
        creationTime,
        options.region.getOrElse(REGION_US_CENTRAL1)),
      regionProxyTil = VersionedProperty(creationTime, None),
      rules = VersionedProperty(creationTime, rules),
      rulesCanary = VersionedProperty(creationTime, None),
      secrets = VersionedProperty(creationTime, options.secrets),
      state = VersionedProperty(creationTime, Running),
      strictTriggerValidation =
        VersionedProperty(creationTime, true),
      termInfo =
        VersionedProperty(creationTime, None),
      triggers = VersionedProperty(creationTime, triggers),
      uuid = VersionedProperty(creationTime, options.uuid)
    )
}

object NamespaceMetadataDefaults {
  /**
   * Uses the default rules, backend and Running state with no triggers, and the given value
   * becomes maxDocBytesLimit for every namespace built from the result.
   */
  def apply(overrideMaxDocBytesLimit: Long): NamespaceMetadataDefaults =
    NamespaceMetadataDefaults(
      maxDocBytesLimit = overrideMaxDocBytesLimit,
      triggers = Set.empty)
}
