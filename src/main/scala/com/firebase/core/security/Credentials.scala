package com.firebase.core.security

import com.firebase.core.metadata.RulesetLabel
import com.firebase.core.security.JsonWebToken.Header
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.encoding.snapshot.SnapshotWriter
import com.firebase.util.logging.Logging
import com.firebase.util.misc.StringHelpers
import com.firebase.util.triggers.FunctionAuth

import scala.util.{Failure, Success}
import scala.collection.immutable.{Map => ImmutableMap}

/**
  * Essentially a property bag that can be passed around by closure and extended.
  *
  * @param token Raw string the credentials were derived from, if any.
  * @param data Arbitrary data encoded in the token and used in rules' `auth` variable.
  * @param header Optional header of the token.
  * @param adminAccess Indicates the level of admin access of this token. If None, the token does
  *                    not confer any special admin access.
  * @param expirationPolicy Indicates whether or not this token can be expired, and if so, when.
  *                         See [[TokenExpirationPolicy]] for details.
  * @param rulesetLabel Which ruleset to run under these credentials.
  * @param adminAuthInfo Grab-bag of information about the grantor of this token.
  */
case class Credentials(token: Option[String],
                       data: Any,
                       header: Option[Header],
                       adminAccess: Option[AdminAccess],
                       @deprecated
                       isSecret: Boolean,
                       issuedAt: Long,
                       notBefore: Option[Long],
                       expirationPolicy: TokenExpirationPolicy,
                       issuingAuthority: Option[TokenAuthority],
                       debug: Boolean,
                       simulate: Boolean,
                       rulesetLabel: RulesetLabel,
                       adminAuthInfo: Option[AdminAuthInfo])
    extends Logging {

  override def toString: String = {
    // Rendering can fail. The failure branch logs the error and returns a placeholder, so toString
    // does not throw on bad data.
    JSONEncoder.RAW.render(data) match {
      case Success(dataString) =>
        val adminString: Option[String] = adminAccess.map {
          case FullAccess(_)        => "admin"
          case ReadOnlyAccess(_)    => "admin=read"
          case WriteOnlyAccess(_)   => "admin=write"
        }

        adminString match {
          case Some(adm) if data == null => s"[$adm token]"
          case Some(adm)                 => s"[$adm token data=$dataString]"
          case None                      => dataString
        }
      case Failure(t) =>
        val failed = StringHelpers.possiblyTruncate1k(data.toString)
        error(s"Failed to render credentials data: $failed", t)
        "[Invalid data token]"
    }
  }

  /**
   * This is computed once, on first use, because toString renders JSON and may log. For example,
   * token "abc" with toString "{}" gives 5.
   */
  lazy val estimateSize: Long = token.fold(0)(token => token.length) + toString.length

  /**
    * Use the expiration policy to compute the actual expiration time for a
    * given session length.
    *
    * @return Timestamp (seconds) representing when this credential should expire
    */
  def computeExpiration(sessionLengthSeconds: Long): Option[Long] = {
    expirationPolicy match {
      case NoExpiration                => None
      case AbsoluteExpiration(expires) => Some(expires)
      // For example, issuedAt 1000 with a session length of 3600 expires at 4600.
      case DefaultSessionLengthExpiration => Some(issuedAt + sessionLengthSeconds)
    }
  }

  /**
   * This uses case-class structural equality, so any copy with all default field values counts as
   * empty.
   */
  def isEmpty: Boolean = this == Credentials.empty
  def nonEmpty: Boolean = !isEmpty

  def isForge: Boolean = Credentials.authDataIsForge(data)
  def authString: String = Credentials.authString(adminAccess, data)

  /**
    * Creates a [[FunctionAuth]]; only full access without rules validation counts as admin.
    */
  def toFunctionAuth: FunctionAuth = {
    val asAdmin = adminAccess match {
      // FullAccess(false) is the only admin case. FullAccess(true) and the read-only and
      // write-only levels run as non-admin.
      case Some(FullAccess(validateRules)) => !validateRules
      case _                               => false
    }
    new FunctionAuth(asAdmin, data)
  }

}

object Credentials {

  /**
    * No authentication credentials to impose.
    */
  final val empty: Credentials = Credentials(
    token                    = None,
    data                     = null,
    header                   = None,
    adminAccess              = None,
    isSecret                 = false,
    issuedAt                 = -1,
    notBefore                = None,
    expirationPolicy         = NoExpiration,
    issuingAuthority         = None,
    debug                    = false,
    simulate                 = false,
    rulesetLabel             = RulesetLabel.Stable,
    adminAuthInfo            = None)

  /**
   * The secret is both the token and the issuing authority. data stays null, issuedAt stays -1,
   * and there is no expiration.
   */
  def fromSecret(secret: String): Credentials = {
    Credentials.empty.copy(
      token            = Some(secret),
      adminAccess      = Some(FullAccess(validateRules = false)),
      isSecret         = true,
      issuingAuthority = Some(SecretAuthority(secret))
    )
  }

  def fromGCloudCredentials(creds: GCloudToken): Credentials = {
    // When the token carries its own auth data, rules are validated against it whatever the role.
    val validateRules = creds.authVar.isDefined
    val access = creds.role match {
      // SuperUser and ReadWrite both map to the same full access.
      case GCloudRole.SuperUser  => Some(FullAccess(validateRules))
      case GCloudRole.ReadWrite  => Some(FullAccess(validateRules))
      case GCloudRole.WriteOnly  => Some(WriteOnlyAccess(validateRules))
      case GCloudRole.ReadOnly   => Some(ReadOnlyAccess(validateRules))
    }

    empty.copy(
      token            = Some(creds.raw),
      data             = creds.authVar.orNull,
      adminAccess      = access,
      header           = None,
      expirationPolicy = AbsoluteExpiration(creds.expires),
      issuingAuthority = Some(GoogleCloudAuthority),
      adminAuthInfo    = creds.adminAuthInfo
    )
  }

  private implicit val jsonEncoder: JSONEncoder =
    JSONEncoder(SnapshotWriter.WIRE_PROTOCOL_FEATURES)

  def authDataIsForge(authData: Any): Boolean = authData match {
    // Only the Boolean value true under "forge" counts. A string "true" or a missing key gives
    // false.
    case data: ImmutableMap[String, AnyRef] => data.get("forge").contains(true)
    case _                                     => false
  }

  def authString(adminAccess: Option[AdminAccess], authData: Any): String = adminAccess match {
    case Some(FullAccess(validateRules)) =>
      s"as namespace admin${if (validateRules) " with rules validation." else ""}"
    case Some(ReadOnlyAccess(validateRules)) =>
      s"as namespace admin with read-only access${if (validateRules) " and rules validation." else ""}"
    case Some(WriteOnlyAccess(validateRules)) =>
      s"as namespace admin with write-only access${if (validateRules) " and rules validation." else ""}"
    case None =>
      // If the auth data cannot be rendered, "{}" is shown, and the output is capped at 1k
      // characters.
      s"with auth=${StringHelpers.possiblyTruncate1k(JSONEncoder.RAW.render(authData).getOrElse("{}"))}"
  }

}
