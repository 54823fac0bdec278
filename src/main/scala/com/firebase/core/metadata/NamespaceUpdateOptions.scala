/*
 * Bundles optional settings for a namespace into one immutable value, with every field defaulting
 * to None so a caller names only the fields it wants to set. Callers build one with named
 * arguments and derive variants with the case-class copy method.
 */
package com.firebase.core.metadata

import com.firebase.core.persistence.backend.fbkv.TermInfo
import com.firebase.util.time.UnixMilliseconds
import com.firebase.util.triggers.TriggerDefinition

object NamespaceUpdateOptions {
  /**
   * Because every constructor parameter defaults to None, this instance holds None in all
   * thirty-four fields.
   */
  val empty = NamespaceUpdateOptions()
}

/**
 * Fields typed Option[Option[T]] have three states, unlike plain Option fields. For example,
 * concurrentsLimitOverride can be None (the default), Some(None) (an explicitly empty value), or
 * Some(Some(5L)) (a concrete limit), so an explicit absence is distinguishable from the field
 * being left out.
 */
case class NamespaceUpdateOptions(
    authConfig: Option[String] = None,
    cloudLoggingEnabled: Option[Boolean] = None,
    concurrentsLimitOverride: Option[Option[Long]] = None,
    createdAt: Option[UnixMilliseconds] = None,
    databaseType: Option[DatabaseType] = None,
    defaultWriteSizeLimit: Option[WriteSizeLimit] = None,
    disabledByUserReason: Option[DisabledReason] = None,
    enforceBillingQuota: Option[Boolean] = None,
    forgeDataEnabled: Option[Boolean] = None,
    legalRemovalRequested: Option[String] = None,
    logByteAllocations: Option[Boolean] = None,
    logEncodingAllocations: Option[Boolean] = None,
    maxDocBytesLimit: Option[Long] = None,
    maxDataCacheSize: Option[Option[Long]] = None,
    nssDomainOverride: Option[String] = None,
    overBandwidthQuota: Option[Boolean] = None,
    overStorageQuota: Option[Boolean] = None,
    persistenceBackend: Option[String] = None,
    project: Option[Option[Project]] = None,
    projectAppcheckConfig: Option[Option[AppcheckConfig]] = None,
    projectPlan: Option[Plan] = None,
    projectTriggers: Option[Set[TriggerDefinition]] = None,
    projectWipeoutState: Option[WipeoutState] = None,
    readConcurrency: Option[Option[Long]] = None,
    region: Option[String] = None,
    regionProxyTil: Option[Option[UnixMilliseconds]] = None,
    rules: Option[String] = None,
    rulesCanary: Option[Option[String]] = None,
    secrets: Option[Set[Secret]] = None,
    state: Option[NamespaceState] = None,
    strictTriggerValidation: Option[Boolean] = None,
    termInfo: Option[Option[TermInfo]] = None,
    triggers: Option[Set[TriggerDefinition]] = None,
    uuid: Option[Option[String]] = None,
)
