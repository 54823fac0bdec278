/*
 * Holds the settings of one database namespace, most wrapped in a VersionedProperty, and derives
 * request-time decisions from them: whether the namespace may serve traffic, its effective limits,
 * its auth data, the triggers that apply and whether to proxy after a region move. Instances are
 * immutable. Changes come back as new copies through updatedCopy, which folds over
 * MetadataFields.all, and through withQuota. The same field descriptors name the keys of the three
 * map views, and each view is built on toPublicMap. The companion object validates namespace names
 * and mints UUIDs and secrets.
 */
package com.firebase.core.metadata

import java.util.UUID
import java.util.regex.Pattern

import com.firebase.core.namespace.DatabaseDeactivated
import com.firebase.core.namespace.DatabaseDisabledByUser
import com.firebase.core.namespace.DatabaseDowngraded
import com.firebase.core.namespace.MissingNamespace
import com.firebase.core.namespace.OperationResult
import com.firebase.core.namespace.OverBillingQuota
import com.firebase.core.persistence.QuotaMeasurement
import com.firebase.core.persistence.backend.fbkv.TermInfo
import com.firebase.core.security.AuthMetadata
import com.firebase.core.security.JsonWebKey
import com.firebase.core.util.RandGen
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.misc.FeatureFlags
import com.firebase.util.result._
import com.firebase.util.triggers.TriggerDefinition
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import scala.util.Failure
import scala.util.Success

/**
 * Stored JSON that still carries these keys deserializes without error; Jackson drops the keys
 * rather than mapping them to fields.
 */
@JsonIgnoreProperties(Array("appcheckConfig", "listIndex", "lockedBy", "wipedOutAt"))
case class NamespaceMetadata (
  authConfig: VersionedProperty[String],
  cloudLoggingEnabled: VersionedProperty[Boolean],
  concurrentsLimit: VersionedProperty[Option[Long]],
  val createdAt: VersionedProperty[Long],
  val databaseType: VersionedProperty[DatabaseType],
  defaultWriteSizeLimit: VersionedProperty[WriteSizeLimit],
  val disabledByUserReason: VersionedProperty[DisabledReason],
  enforceBillingQuota: VersionedProperty[Boolean],
  forgeDataEnabled: VersionedProperty[Boolean],
  legalRemovalRequested: VersionedProperty[String],
  logByteAllocations: VersionedProperty[Boolean],
  logEncodingAllocations: VersionedProperty[Boolean],
  maxDataCacheSize: VersionedProperty[Option[Long]],
  maxDocBytesLimit: VersionedProperty[Long],
  nssDomainOverride: VersionedProperty[String],
  val namespace: String,
  overBandwidthQuota: VersionedProperty[Boolean],
  overStorageQuota: VersionedProperty[Boolean],
  persistenceBackend: VersionedProperty[String],
  project: VersionedProperty[Option[Project]],
  projectAppcheckConfig: VersionedProperty[Option[AppcheckConfig]],
  val projectPlan: VersionedProperty[Plan],
  projectTriggers: VersionedProperty[Set[TriggerDefinition]],
  projectWipeoutState: VersionedProperty[WipeoutState],
  readConcurrency: VersionedProperty[Option[Long]],
  region: VersionedProperty[String],
  regionProxyTil: VersionedProperty[Option[Long]],
  rules: VersionedProperty[String],
  @JsonDeserialize(converter=classOf[EmptyToNull])
  rulesCanary: VersionedProperty[Option[String]],
  secrets: VersionedProperty[Set[String]],
  strictTriggerValidation: VersionedProperty[Boolean],
  val state: VersionedProperty[NamespaceState],
  termInfo: VersionedProperty[Option[TermInfo]],
  val triggers: VersionedProperty[Set[TriggerDefinition]],
  uuid: VersionedProperty[Option[String]]
) {

  import NamespaceMetadata._
  import com.firebase.core.metadata.DisabledReason._

  /**
   * Computed once, when the object is built. A malformed authConfig or a missing
   * sessionLengthSeconds gives DEFAULT_SESSION_LENGTH rather than an error.
   */
  val sessionLengthSeconds: Long = getSessionLengthSeconds(VersionedProperty.unwrapVersion(authConfig))

  /**
    * Checks if a namespace is able to serve reads and write given
    * it's current state and whether the account is paying.
    */
  def checkActive(admin: Boolean): Option[OperationResult] = {
    import OperationResult._

    // The order of the branches is the rule. A paused namespace reports UNAVAILABLE even if it is
    // also wiped out or deleted by the user, and each later branch runs only when all earlier ones
    // passed.
    if (state.value == Paused) {
      Some(UNAVAILABLE)
    }
    else if (state.value == Disabled ||
      projectWipeoutState.value != WipeoutState.Active ||
      disabledByUserReason.value.behavior == Behavior.DELETED) {
      // Disabled, wiped-out and user-deleted namespaces look nonexistent, and this holds for admin
      // callers too, since it comes before the admin check.
      Some(MissingNamespace)
    }
    else if (legalRemovalRequested.value != "") {
      // Any non-empty value counts as a removal request; the content of the string is never
      // inspected.
      Some((DatabaseDeactivated(namespace)))
    }
    else if (projectPlan.value != MeteredPlan && databaseType.value == DatabaseType.Secondary) {
      // A secondary database stops serving once its project leaves MeteredPlan, even for admins.
      Some((DatabaseDowngraded(namespace)))
    }
    else if (admin) {
      // Admin callers skip only the checks below: user-disable, user-deactivation and billing
      // quota.
      None
    }
    else if (disabledByUserReason.value.behavior == Behavior.DISABLED) {
      Some((DatabaseDisabledByUser(namespace)))
    }
    else if (disabledByUserReason.value.behavior == Behavior.DEACTIVATED) {
      Some((DatabaseDeactivated(namespace)))
    }
    else if (enforceBillingQuota.value && projectPlan.value != MeteredPlan &&
      (overBandwidthQuota.value || overStorageQuota.value)) {
      // The quota blocks only when enforcement is on and the plan is not metered, so a MeteredPlan
      // project is never cut off by these flags.
      Some((OverBillingQuota(namespace)))
    }
    else {
      None
    }
  }

  /**
   * The project id is None when no project is linked, so downstream auth must cope with its
   * absence.
   */
  def authMetadata(publicKeys: Set[JsonWebKey]): AuthMetadata = {
    AuthMetadata(
      namespace,
      secrets,
      publicKeys,
      VersionedProperty.unwrapVersion(project).map(_.id),
      sessionLengthSeconds)
  }

  /**
   * An explicit per-namespace size wins; otherwise the feature-flag default applies, and it is
   * read at each call, so flag changes take effect without rebuilding metadata.
   */
  def maxDataCacheBytes: Long =
    maxDataCacheSize
      .getOrElse(FeatureFlags.DefaultMaxDataCacheSize.value)

  /**
   * An explicit limit wins over the plan default. For example, Some(500) gives 500 on any plan,
   * and None gives the plan's defaultConcurrentsLimit.
   */
  def maxConcurrents: Long = {
    concurrentsLimit
      .getOrElse(projectPlan.defaultConcurrentsLimit)
  }

  def maxBandwidth: Long = projectPlan.defaultBandwidthLimit

  def maxStorage: Long = projectPlan.defaultStorageLimit

  /**
   * Returns the new set and does not change this object; the caller must store it. With {a, b},
   * removing a gives Value({b}) and removing c gives "Unknown secret". With a single secret the
   * result is always an error, even for an unknown value. An empty set falls through to "Unknown
   * secret".
   */
  def removeApplicationSecret(sec: String): com.firebase.util.result.Result[String, Set[String]] = {
    secrets.size match {
      case 1 =>
        Error(NO_SECRETS_LEFT_ERROR)
      case x =>
        val newSecrets: Set[String] = secrets - sec
        if (newSecrets.size < x) {
          Value(newSecrets)
        } else {
          Error("Unknown secret")
        }
    }
  }

  /**
   * Each field descriptor in MetadataFields.all receives the result of the previous one. Later
   * fields therefore see the updates made by earlier ones, and the order of that list matters.
   */
  def updatedCopy(options: NamespaceUpdateOptions, newVersion: Long) = {
    MetadataFields.all.foldLeft(this: NamespaceMetadata){ case (md, f) =>
      f.update(md, newVersion, options)
    }
  }

  /**
   * True when every field present in the options holds the same value here; absent fields match.
   */
  def equalsUpdateOptions(options: NamespaceUpdateOptions): Boolean =
    MetadataFields.all.forall(f => f.fromUpdateOptions(options).forall(_ == f.fromMetadata(this).value))

  /**
   * Sets the quota flags from the measured usage of a month; a flag that is already set stays set.
   */
  def withQuota(quota: QuotaMeasurement): NamespaceMetadata = copy(
    overStorageQuota = overStorageQuota.copy(value = overStorageQuota.value || quota.storage.exists(_ > maxStorage)),
    overBandwidthQuota = overBandwidthQuota.copy(value = overBandwidthQuota.value || quota.bandwidth.exists(_.bandwidth > maxBandwidth)))

  /**
   * Map ++ lets right-hand keys overwrite public ones. Concurrents shows the effective limit from
   * maxConcurrents, not the raw override. Project is split into separate id and number entries,
   * each None when unlinked.
   */
  def toSuperUserMap(owner: String): Map[String, Any] = toPublicMap(owner) ++ Map(
    MetadataFields.AuthConfig.name  -> authConfig.value,
    MetadataFields.CloudLoggingEnabled.name -> cloudLoggingEnabled.value,
    MetadataFields.ConcurrentsLimit.name -> maxConcurrents,
    MetadataFields.CreatedAt.name -> createdAt.value,
    MetadataFields.DefaultWriteSizeLimit.name -> defaultWriteSizeLimit.name,
    MetadataFields.DisabledByUserReason.name -> disabledByUserReason.name,
    MetadataFields.EnforceBillingQuota.name -> enforceBillingQuota.value,
    MetadataFields.MaxDataCacheSize.name -> maxDataCacheSize.value,
    MetadataFields.MaxDocBytesLimit.name -> maxDocBytesLimit.value,
    MetadataFields.NssDomainOverride.name -> nssDomainOverride.value,
    MetadataFields.LegalRemovalRequested.name -> legalRemovalRequested.value,
    MetadataFields.LogByteAllocations.name -> logByteAllocations.value,
    MetadataFields.LogEncodingAllocations.name -> logEncodingAllocations.value,
    MetadataFields.OverBandwidthQuota.name -> overBandwidthQuota.value,
    MetadataFields.OverStorageQuota.name -> overStorageQuota.value,
    MetadataFields.PersistenceBackend.name -> persistenceBackend.value,
    MetadataFields.ProjectExtras(MetadataFields.Project).id -> project.value.map(_.id),
    MetadataFields.ProjectExtras(MetadataFields.Project).number -> project.value.map(_.number),
    MetadataFields.ProjectPlan.name -> projectPlan.name,
    MetadataFields.ProjectWipeoutState.name -> projectWipeoutState.name,
    MetadataFields.ReadConcurrency.name -> readConcurrency.value,
    MetadataFields.Region.name -> region.value,
    MetadataFields.RegionProxyTil.name -> regionProxyTil.value,
    MetadataFields.Rules.name -> rules.value,
    MetadataFields.RulesCanary.name -> rulesCanary.value,
    MetadataFields.Secrets.name -> secrets.value,
    MetadataFields.State.name -> state.value.toString,
    MetadataFields.StrictTriggerValidation.name -> strictTriggerValidation.value,
    MetadataFields.TermInfo.name -> termInfo.value.map(TermInfo.toMap),
    MetadataFields.Triggers.name -> triggers.value.map(_.toMap),
    MetadataFields.Uuid.name -> uuid.value
  )

  /**
   * This is a narrower view than the superuser map, but it is the only one that carries the
   * project appcheck config.
   */
  def toAdminMap(owner: String): Map[String, Any] = toPublicMap(owner) ++ Map(
    MetadataFields.AuthConfig.name -> authConfig.value,
    MetadataFields.CloudLoggingEnabled.name -> cloudLoggingEnabled.value,
    MetadataFields.DefaultWriteSizeLimit.name -> defaultWriteSizeLimit.name,
    MetadataFields.LegalRemovalRequested.name -> legalRemovalRequested.value,
    MetadataFields.ProjectAppcheckConfig.name-> projectAppcheckConfig.value,
    MetadataFields.Rules.name -> rules.value,
    MetadataFields.Secrets.name -> secrets.value,
    MetadataFields.StrictTriggerValidation.name -> strictTriggerValidation.value
  )

  /**
   * Both richer views start from these three entries.
   */
  def toPublicMap(owner: String): Map[String, Any] = Map(
    MetadataConstants.EXISTS -> true,
    MetadataConstants.OWNER -> owner,
    MetadataFields.ForgeDataEnabled.name -> forgeDataEnabled.value
  )

  /**
   * Clamps to [MIN, MAX]. An input equal to MIN maps to MIN, and the three guards cover every
   * Long, so the match cannot fail.
   */
  private def normalizeSessionLengthSeconds(input: Long): Long = input match {
    case _ if input <= MIN_SESSION_LENGTH => MIN_SESSION_LENGTH
    case _ if input <= MAX_SESSION_LENGTH => input
    case _ if input > MAX_SESSION_LENGTH => MAX_SESSION_LENGTH
  }

  /**
   * The JSON number may arrive as Int or Long, so both are accepted and widened. Any other type,
   * such as a string or a fractional number, falls back to the default.
   */
  private def getSessionLengthSeconds(authConfig: String): Long = {
    JSONEncoder.RAW.parse[Map[String, Any]](authConfig) match {
      case Success(m: Map[String, Any]) =>
        m.get("sessionLengthSeconds") match {
          case Some(l: Long) => normalizeSessionLengthSeconds(l)
          case Some(i: Int) => normalizeSessionLengthSeconds(i)
          case _ => DEFAULT_SESSION_LENGTH
        }
      case Failure(f) => DEFAULT_SESSION_LENGTH
    }
  }

  /**
   * Only the exact NotDisabled reason counts. Any other reason, whatever its behavior, makes the
   * namespace non-billable.
   */
  def billable: Boolean = disabledByUserReason.value == NotDisabled

  /**
   * Computed on first use and then cached. The set union collapses a definition present at both
   * namespace and project level into one entry before matching on namespace and region.
   */
  lazy val activeTriggers: Set[TriggerDefinition] = {
    (triggers.value ++ projectTriggers.value).filter { r =>
      r.matchNamespace(namespace, region.value)
    }
  }

  /**
    * Check if we should proxy reads/writes from the original location to the new location
    * @param now - the current time
    */
  def shouldProxy (now: Long) : Boolean = {
    // Only consider region changes made after the namespace was created
    (region.version > createdAt.version) &&
    (now < regionProxyTil.getOrElse(region.version + FeatureFlags.RegionMigrationGracePeriodMills.value))
  }

  /**
    * Determine if we should do Cloud Logging for this namespace
    */
  def needsCloudLogging: Boolean = FeatureFlags.CloudLoggingEnabled.value && (cloudLoggingEnabled.value)
}

/**
 * Naming rules and generators used when a namespace is created.
 */
object NamespaceMetadata {
  /**
   * The empty alternative lets a single character such as "a" match. Longer names must start and
   * end with a letter or digit, so "a-" and "-a" fail. Length is checked separately.
   */
  private val namespaceValidRegex = Pattern.compile("^[a-z0-9]([a-z0-9-]*[a-z0-9]|)$")

  // Mark: Error strings for presentation to users.
  val NO_SECRETS_LEFT_ERROR = "A Firebase must have at least one secret. Cannot remove last secret"

  /**
   * Region identifier kept as a shared constant.
   */
  val REGION_US_CENTRAL1 = "us-central1"

  /** Allow 1-63 characters, [a-z], [0-9], and hyphen (-). Must start and end with [a-z] or [0-9]. */
  def isValidNamespaceName(nsName: String): Boolean =
    (namespaceValidRegex.matcher(nsName).matches() && nsName.length < 64)

  /**
   * Random version-4 UUID as its standard string form.
   */
  def newUUID(): String = UUID.randomUUID().toString

  /**
   * Secure random password from the default RandGen, for use as a namespace secret.
   */
  def newSecret(): String = RandGen.Default.getSecureRandomPassword(40)

}
