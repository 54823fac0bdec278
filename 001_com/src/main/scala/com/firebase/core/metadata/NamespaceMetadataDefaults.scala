package com.firebase.core.metadata

import com.firebase.core.metadata.NamespaceMetadata._
import com.firebase.core.namespace.rules.DEFAULT_RULES
import com.firebase.util.triggers.TriggerDefinition

/**
 * Defaults used for every namespace this object creates. maxDocBytesLimit and triggers have no
 * default and must be given. The state field is not read by newNamespaceMetadata, which always
 * sets Running.
 */
case class NamespaceMetadataDefaults(state: NamespaceState = Running,
                                     rules: String = DEFAULT_RULES,
                                     persistenceBackend: String = "default",
                                     maxDocBytesLimit: Long,
                                     triggers: Set[TriggerDefinition]) {

  /**
   * Builds the metadata for a new namespace, with every property versioned at creationTime so all
   * start at the same version. The name is lowercased, so "MyDb" and "mydb" give the same
   * namespace. Options override the persistence backend, plan (else FreePlan) and region (else
   * REGION_US_CENTRAL1). Rules, triggers and the doc size limit always come from this object.
   */
  def newNamespaceMetadata(namespace: String,
                           options: NamespaceCreationOptions,
                           creationTime: Long) =
    NamespaceMetadata(
      databaseCreationTime = VersionedProperty(creationTime, ""),
      databaseUpdateTime = VersionedProperty(creationTime, false),
      databaseDeleteTime = VersionedProperty(creationTime, None),
      databaseRestoreTime = VersionedProperty(creationTime, creationTime),
      databaseType = VersionedProperty(creationTime, DatabaseType.Internal),
      databaseWriteSizeLimit =
        VersionedProperty(creationTime, WriteSizeLimit.Large),
      databaseDisableReason =
        VersionedProperty(creationTime, DisabledReason.NotDisabled),
      databaseRestoreEnabled = VersionedProperty(creationTime, true),
      databaseTransactionEnabled = VersionedProperty(creationTime, true),
      databaseCodeBucket = VersionedProperty(creationTime, ""),
      databaseCodeGeneration = VersionedProperty(creationTime, false),
      databaseRestoreInProgress = VersionedProperty(creationTime, false),
      databaseMaxCodeBytesLimit = VersionedProperty(creationTime, None),
      databaseMaxDocBytesLimit =
        VersionedProperty(creationTime, maxDocBytesLimit),
      namespace = namespace.toLowerCase,
      databaseAppId = VersionedProperty(creationTime, ""),
      databaseHibernating = VersionedProperty(creationTime, false),
      databasePublic = VersionedProperty(creationTime, false),
      databasePersistenceBackend = VersionedProperty(
        creationTime,
        options.persistenceBackend.getOrElse(persistenceBackend)),
      databaseProjectId = VersionedProperty(creationTime, options.project),
      databaseCmekKey = VersionedProperty(creationTime, None),
      databasePlan = VersionedProperty(
        creationTime,
        options.plan.getOrElse[Plan](FreePlan)),
      databaseAddonProviders = VersionedProperty(creationTime, Set.empty),
      databaseWipeoutState =
        VersionedProperty(creationTime, WipeoutState.Active),
      databaseWipeoutCycle = VersionedProperty(creationTime, None),
      databaseRegion = VersionedProperty(
        creationTime,
        options.region.getOrElse(REGION_US_CENTRAL1)),
      databaseDeletionPolicy = VersionedProperty(creationTime, None),
      rules = VersionedProperty(creationTime, rules),
      databaseMinTLSVersion = VersionedProperty(creationTime, None),
      secrets = VersionedProperty(creationTime, options.secrets),
      state = VersionedProperty(creationTime, Running),
      databaseEnableDefaultToSnapshotIsolation =
        VersionedProperty(creationTime, true),
      databaseInstantDeleteTime =
        VersionedProperty(creationTime, None),
      triggerDataById = VersionedProperty(creationTime, triggers),
      uuid = VersionedProperty(creationTime, options.uuid)
    )
}

object NamespaceMetadataDefaults {
  /**
   * Takes only the doc size limit. Every other field keeps its default and triggers start empty.
   */
  def apply(overrideMaxDocBytesLimit: Long): NamespaceMetadataDefaults =
    NamespaceMetadataDefaults(
      maxDocBytesLimit = overrideMaxDocBytesLimit,
      triggers = Set.empty)
}
