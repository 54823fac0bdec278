/*
 * Maps each namespace metadata property to a typed case object that knows its wire name and how to
 * reach that property in two places: a NamespaceMetadata, where it is held as a VersionedProperty,
 * and a NamespaceUpdateOptions, where it is held as an optional pending value. Callers can read a
 * field with fromMetadata and write it back with updateTo, or take it from an update request with
 * fromUpdateOptions and set it there with addTo. The object then collects every field into the
 * sequence all, sorted by name. An implicit class adds two string constants to the Project field.
 */
package com.firebase.core.metadata

import com.firebase.core.persistence.backend.fbkv.TermInfo
import com.firebase.util.time.UnixMilliseconds
import com.firebase.util.triggers.TriggerDefinition
import com.firebase.macros.Enumerator

import scala.language.implicitConversions

/**
 * Inside this object each case object's name shadows any same-named term, so a bare DatabaseType,
 * Project or TermInfo in term position means the field object, while in type position (such as
 * MetadataField[DatabaseType]) it still means the outer type. All 34 case objects appear once each
 * in all, which is written out by hand: a newly added case object is left out of all until it is
 * listed there too.
 */
object MetadataFields extends Enumerator[MetadataField[_]] {
  /**
   * Every field repeats this four-method shape, and the type argument must match the property's
   * type in both classes, which the compiler checks through the overrides. Twenty-one of the 34
   * fields mix in CanBePropagated; the others, such as Region or Rules, do not.
   */
  case object StrictTriggerValidation       extends MetadataField[Boolean]("strictTriggerValidation") with CanBePropagated {
    /**
     * Returns the versioned property as stored on the metadata, not the bare Boolean, so version
     * information travels with the value.
     */
    override def fromMetadata(md: NamespaceMetadata) = md.strictTriggerValidation
    /**
     * Builds the changed metadata through copy rather than changing md, so the caller must keep
     * the returned instance; the new VersionedProperty replaces the old one whole, version
     * included.
     */
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Boolean]) = md.copy(strictTriggerValidation = v)
    /**
     * Reads the pending value from an update request; an absent value here means the request
     * leaves this property alone.
     */
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.strictTriggerValidation
    /**
     * Wraps v in Some so the request now carries it; calling addTo twice keeps only the later
     * value.
     */
    override def addTo(u: NamespaceUpdateOptions, v: Boolean) = u.copy(strictTriggerValidation = Some(v))
  }
  /**
   * Same shape as the Boolean fields but typed by DisabledReason, so addTo accepts only that type
   * and a plain string will not compile.
   */
  case object DisabledByUserReason          extends MetadataField[DisabledReason]("disabledByUserReason") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.disabledByUserReason
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[DisabledReason]) = md.copy(disabledByUserReason = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.disabledByUserReason
    override def addTo(u: NamespaceUpdateOptions, v: DisabledReason) = u.copy(disabledByUserReason = Some(v))
  }
  /**
   * Region does not mix in CanBePropagated, so any code that filters fields by that trait passes
   * over it.
   */
  case object Region                        extends MetadataField[String]("region") {
    override def fromMetadata(md: NamespaceMetadata) = md.region
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[String]) = md.copy(region = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.region
    override def addTo(u: NamespaceUpdateOptions, v: String) = u.copy(region = Some(v))
  }
  case object OverStorageQuota              extends MetadataField[Boolean]("overStorageQuota") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.overStorageQuota
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Boolean]) = md.copy(overStorageQuota = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.overStorageQuota
    override def addTo(u: NamespaceUpdateOptions, v: Boolean) = u.copy(overStorageQuota = Some(v))
  }
  case object NssDomainOverride             extends MetadataField[String]("nssDomainOverride") {
    override def fromMetadata(md: NamespaceMetadata) = md.nssDomainOverride
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[String]) = md.copy(nssDomainOverride = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.nssDomainOverride
    override def addTo(u: NamespaceUpdateOptions, v: String) = u.copy(nssDomainOverride = Some(v))
  }
  /**
   * LogEncodingAllocations and LogByteAllocations, further down, are separate fields with separate
   * names, so setting one through addTo leaves the other as it was in the request.
   */
  case object LogEncodingAllocations        extends MetadataField[Boolean]("logEncodingAllocations") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.logEncodingAllocations
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Boolean]) = md.copy(logEncodingAllocations = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.logEncodingAllocations
    override def addTo(u: NamespaceUpdateOptions, v: Boolean) = u.copy(logEncodingAllocations = Some(v))
  }
  /**
   * The value is a whole Set, so updateTo and addTo replace the full set of trigger definitions;
   * adding one trigger means reading the set, adding to it and writing the result back.
   */
  case object ProjectTriggers               extends MetadataField[Set[TriggerDefinition]]("projectTriggers") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.projectTriggers
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Set[TriggerDefinition]]) = md.copy(projectTriggers = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.projectTriggers
    override def addTo(u: NamespaceUpdateOptions, v: Set[TriggerDefinition]) = u.copy(projectTriggers = Some(v))
  }
  case object PersistenceBackend            extends MetadataField[String]("persistenceBackend") {
    override def fromMetadata(md: NamespaceMetadata) = md.persistenceBackend
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[String]) = md.copy(persistenceBackend = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.persistenceBackend
    override def addTo(u: NamespaceUpdateOptions, v: String) = u.copy(persistenceBackend = Some(v))
  }
  case object LogByteAllocations            extends MetadataField[Boolean]("logByteAllocations") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.logByteAllocations
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Boolean]) = md.copy(logByteAllocations = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.logByteAllocations
    override def addTo(u: NamespaceUpdateOptions, v: Boolean) = u.copy(logByteAllocations = Some(v))
  }
  case object ForgeDataEnabled              extends MetadataField[Boolean]("forgeDataEnabled") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.forgeDataEnabled
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Boolean]) = md.copy(forgeDataEnabled = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.forgeDataEnabled
    override def addTo(u: NamespaceUpdateOptions, v: Boolean) = u.copy(forgeDataEnabled = Some(v))
  }
  /**
   * Typed as Long, so a limit such as 10485760 bytes needs no narrowing; a negative value is not
   * rejected at this level.
   */
  case object MaxDocBytesLimit              extends MetadataField[Long]("maxDocBytesLimit") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.maxDocBytesLimit
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Long]) = md.copy(maxDocBytesLimit = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.maxDocBytesLimit
    override def addTo(u: NamespaceUpdateOptions, v: Long) = u.copy(maxDocBytesLimit = Some(v))
  }
  /**
   * Holds the creation time as UnixMilliseconds; like the other fields, updateTo will overwrite it
   * if called, because nothing here makes it read-only.
   */
  case object CreatedAt                     extends MetadataField[UnixMilliseconds]("createdAt") {
    override def fromMetadata(md: NamespaceMetadata) = md.createdAt
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[UnixMilliseconds]) = md.copy(createdAt = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.createdAt
    override def addTo(u: NamespaceUpdateOptions, v: UnixMilliseconds) = u.copy(createdAt = Some(v))
  }
  case object LegalRemovalRequested         extends MetadataField[String]("legalRemovalRequested") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.legalRemovalRequested
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[String]) = md.copy(legalRemovalRequested = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.legalRemovalRequested
    override def addTo(u: NamespaceUpdateOptions, v: String) = u.copy(legalRemovalRequested = Some(v))
  }
  case object CloudLoggingEnabled           extends MetadataField[Boolean]("cloudLoggingEnabled") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.cloudLoggingEnabled
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Boolean]) = md.copy(cloudLoggingEnabled = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.cloudLoggingEnabled
    override def addTo(u: NamespaceUpdateOptions, v: Boolean) = u.copy(cloudLoggingEnabled = Some(v))
  }
  case object ProjectPlan                   extends MetadataField[Plan]("projectPlan") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.projectPlan
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Plan]) = md.copy(projectPlan = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.projectPlan
    override def addTo(u: NamespaceUpdateOptions, v: Plan) = u.copy(projectPlan = Some(v))
  }
  /**
   * Triggers and ProjectTriggers, above, are distinct fields over distinct properties with the
   * same Set type, so mixing them up still compiles; check the name when editing.
   */
  case object Triggers                      extends MetadataField[Set[TriggerDefinition]]("triggers") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.triggers
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Set[TriggerDefinition]]) = md.copy(triggers = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.triggers
    override def addTo(u: NamespaceUpdateOptions, v: Set[TriggerDefinition]) = u.copy(triggers = Some(v))
  }
  /**
   * The type argument DatabaseType here names the outer type, not this case object, because a case
   * object does not introduce a type of its own name.
   */
  case object DatabaseType                  extends MetadataField[DatabaseType]("databaseType") {
    override def fromMetadata(md: NamespaceMetadata) = md.databaseType
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[DatabaseType]) = md.copy(databaseType = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.databaseType
    override def addTo(u: NamespaceUpdateOptions, v: DatabaseType) = u.copy(databaseType = Some(v))
  }
  case object OverBandwidthQuota            extends MetadataField[Boolean]("overBandwidthQuota") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.overBandwidthQuota
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Boolean]) = md.copy(overBandwidthQuota = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.overBandwidthQuota
    override def addTo(u: NamespaceUpdateOptions, v: Boolean) = u.copy(overBandwidthQuota = Some(v))
  }
  case object State                         extends MetadataField[NamespaceState]("state") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.state
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[NamespaceState]) = md.copy(state = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.state
    override def addTo(u: NamespaceUpdateOptions, v: NamespaceState) = u.copy(state = Some(v))
  }
  /**
   * The value itself is an Option, so addTo(u, None) stores Some(None): the outer Some marks the
   * field as set in the request and the inner None is the value carried, which is not the same as
   * leaving the field out, where fromUpdateOptions gives None.
   */
  case object ReadConcurrency               extends MetadataField[Option[Long]]("readConcurrency") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.readConcurrency
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Option[Long]]) = md.copy(readConcurrency = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.readConcurrency
    override def addTo(u: NamespaceUpdateOptions, v: Option[Long]) = u.copy(readConcurrency = Some(v))
  }
  /**
   * Same Option-inside-Option pattern as ReadConcurrency: addTo(u, None) sets the field in the
   * request to an explicit None.
   */
  case object RulesCanary                   extends MetadataField[Option[String]]("rulesCanary") {
    override def fromMetadata(md: NamespaceMetadata) = md.rulesCanary
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Option[String]]) = md.copy(rulesCanary = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.rulesCanary
    override def addTo(u: NamespaceUpdateOptions, v: Option[String]) = u.copy(rulesCanary = Some(v))
  }
  /**
   * Option[Project] refers to the outer Project type; inside this object, Project.type refers to
   * this case object, and the implicit class at the end extends that singleton type.
   */
  case object Project                       extends MetadataField[Option[Project]]("project") {
    override def fromMetadata(md: NamespaceMetadata) = md.project
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Option[Project]]) = md.copy(project = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.project
    override def addTo(u: NamespaceUpdateOptions, v: Option[Project]) = u.copy(project = Some(v))
  }
  /**
   * Optional timestamp, so None and Some(time) are both valid stored values, and addTo(u, None)
   * records an explicit None in the request.
   */
  case object RegionProxyTil                extends MetadataField[Option[UnixMilliseconds]]("regionProxyTil") {
    override def fromMetadata(md: NamespaceMetadata) = md.regionProxyTil
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Option[UnixMilliseconds]]) = md.copy(regionProxyTil = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.regionProxyTil
    override def addTo(u: NamespaceUpdateOptions, v: Option[UnixMilliseconds]) = u.copy(regionProxyTil = Some(v))
  }
  /**
   * The type argument resolves to the imported fbkv TermInfo class, while the term TermInfo inside
   * this object is this case object, shadowing the imported companion, if one exists.
   */
  case object TermInfo                      extends MetadataField[Option[TermInfo]]("termInfo") {
    override def fromMetadata(md: NamespaceMetadata) = md.termInfo
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Option[TermInfo]]) = md.copy(termInfo = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.termInfo
    override def addTo(u: NamespaceUpdateOptions, v: Option[TermInfo]) = u.copy(termInfo = Some(v))
  }
  /**
   * Typed by WipeoutState rather than Option, so the metadata always holds some WipeoutState value
   * for this field.
   */
  case object ProjectWipeoutState           extends MetadataField[WipeoutState]("projectWipeoutState") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.projectWipeoutState
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[WipeoutState]) = md.copy(projectWipeoutState = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.projectWipeoutState
    override def addTo(u: NamespaceUpdateOptions, v: WipeoutState) = u.copy(projectWipeoutState = Some(v))
  }
  case object EnforceBillingQuota           extends MetadataField[Boolean]("enforceBillingQuota") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.enforceBillingQuota
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Boolean]) = md.copy(enforceBillingQuota = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.enforceBillingQuota
    override def addTo(u: NamespaceUpdateOptions, v: Boolean) = u.copy(enforceBillingQuota = Some(v))
  }
  /**
   * Optional config, so it follows the same pattern as ReadConcurrency: addTo(u, None) is an
   * explicit None in the request, not an absent field.
   */
  case object ProjectAppcheckConfig         extends MetadataField[Option[AppcheckConfig]]("projectAppcheckConfig") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.projectAppcheckConfig
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Option[AppcheckConfig]]) = md.copy(projectAppcheckConfig = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.projectAppcheckConfig
    override def addTo(u: NamespaceUpdateOptions, v: Option[AppcheckConfig]) = u.copy(projectAppcheckConfig = Some(v))
  }
  /**
   * MaxDataCacheSize and ConcurrentsLimit share the Option[Long] type, so passing one's value to
   * the other compiles; only the field object chosen decides which property changes.
   */
  case object MaxDataCacheSize              extends MetadataField[Option[Long]]("maxDataCacheSize") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.maxDataCacheSize
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Option[Long]]) = md.copy(maxDataCacheSize = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.maxDataCacheSize
    override def addTo(u: NamespaceUpdateOptions, v: Option[Long]) = u.copy(maxDataCacheSize = Some(v))
  }
  /**
   * The update-options side of this field is concurrentsLimitOverride, not concurrentsLimit, so
   * both fromUpdateOptions and addTo go through that differently named property while the metadata
   * side uses concurrentsLimit.
   */
  case object ConcurrentsLimit              extends MetadataField[Option[Long]]("concurrentsLimit") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.concurrentsLimit
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Option[Long]]) = md.copy(concurrentsLimit = v)
    /**
     * Reads concurrentsLimitOverride, so code that inspects the request by property name must look
     * there for this field.
     */
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.concurrentsLimitOverride
    override def addTo(u: NamespaceUpdateOptions, v: Option[Long]) = u.copy(concurrentsLimitOverride = Some(v))
  }
  /**
   * A Set of strings replaced whole by updateTo and addTo; an empty Set is a value that is set,
   * not the same as the field being absent from the request.
   */
  case object Secrets                       extends MetadataField[Set[String]]("secrets") {
    override def fromMetadata(md: NamespaceMetadata) = md.secrets
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Set[String]]) = md.copy(secrets = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.secrets
    override def addTo(u: NamespaceUpdateOptions, v: Set[String]) = u.copy(secrets = Some(v))
  }
  /**
   * Stored as a plain String; nothing at this level parses or checks its content.
   */
  case object AuthConfig                    extends MetadataField[String]("authConfig") {
    override def fromMetadata(md: NamespaceMetadata) = md.authConfig
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[String]) = md.copy(authConfig = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.authConfig
    override def addTo(u: NamespaceUpdateOptions, v: String) = u.copy(authConfig = Some(v))
  }
  /**
   * Optional string, so None can be both stored and sent explicitly, as with the other
   * Option-typed fields.
   */
  case object Uuid                          extends MetadataField[Option[String]]("uuid") {
    override def fromMetadata(md: NamespaceMetadata) = md.uuid
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[Option[String]]) = md.copy(uuid = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.uuid
    override def addTo(u: NamespaceUpdateOptions, v: Option[String]) = u.copy(uuid = Some(v))
  }
  /**
   * Not wrapped in Option, so the metadata always carries some WriteSizeLimit for this field.
   */
  case object DefaultWriteSizeLimit         extends MetadataField[WriteSizeLimit]("defaultWriteSizeLimit") with CanBePropagated {
    override def fromMetadata(md: NamespaceMetadata) = md.defaultWriteSizeLimit
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[WriteSizeLimit]) = md.copy(defaultWriteSizeLimit = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.defaultWriteSizeLimit
    override def addTo(u: NamespaceUpdateOptions, v: WriteSizeLimit) = u.copy(defaultWriteSizeLimit = Some(v))
  }
  /**
   * The last field declared; all is sorted afterwards, so the order of declaration here does not
   * decide the order callers see.
   */
  case object Rules                         extends MetadataField[String]("rules") {
    override def fromMetadata(md: NamespaceMetadata) = md.rules
    override def updateTo(md: NamespaceMetadata, v: VersionedProperty[String]) = md.copy(rules = v)
    override def fromUpdateOptions(u: NamespaceUpdateOptions) = u.rules
    override def addTo(u: NamespaceUpdateOptions, v: String) = u.copy(rules = Some(v))
  }

  // every field, ordered by name
  val all: Seq[MetadataField[_]] = IndexedSeq[MetadataField[_]](
    StrictTriggerValidation,
    DisabledByUserReason,
    Region,
    OverStorageQuota,
    NssDomainOverride,
    LogEncodingAllocations,
    ProjectTriggers,
    PersistenceBackend,
    LogByteAllocations,
    ForgeDataEnabled,
    MaxDocBytesLimit,
    CreatedAt,
    LegalRemovalRequested,
    CloudLoggingEnabled,
    ProjectPlan,
    Triggers,
    DatabaseType,
    OverBandwidthQuota,
    State,
    ReadConcurrency,
    RulesCanary,
    Project,
    RegionProxyTil,
    TermInfo,
    ProjectWipeoutState,
    EnforceBillingQuota,
    ProjectAppcheckConfig,
    MaxDataCacheSize,
    ConcurrentsLimit,
    Secrets,
    AuthConfig,
    Uuid,
    DefaultWriteSizeLimit,
    Rules)
    .sortBy(_.name)

  /**
   * Lets callers write Project.id and Project.number wherever this implicit is in scope, yielding
   * fixed names for the project's id and number parts next to the field's own name.
   */
  implicit class ProjectExtras(field: Project.type) {
    /**
     * Returns a constant string every time and reads nothing from field.
     */
    def id     = "projectId"
    /**
     * Returns the constant "projectNumber"; like id, it does not depend on any metadata or update
     * request.
     */
    def number = "projectNumber"
  }
}
