/*
 * Models what a caller has proved about itself: optional auth token and ruleset label, the
 * app-check outcome, and the cloud project role behind a token. AppcheckStatus.fromParsingResult
 * folds an optional token-parsing result and the expected project number into one of three
 * statuses, each with a label string. GCloudRole maps the project roles onto four access levels,
 * each with a stats name. AuthToken is a sealed, Jackson-tagged hierarchy of GCloudToken and
 * JwtOrSecret, so both round-trip through JSON with a type field.
 */
package com.firebase.core

import com.firebase.core.metadata.RulesetLabel
import com.firebase.core.namespace.{Unauthorized, VisibleOperationFailure}
import com.firebase.core.security.JsonWebToken.AppcheckToken
import com.firebase.util.result._
import com.fasterxml.jackson.annotation.{JsonSubTypes, JsonTypeInfo}

import scala.collection.immutable.Map
import scala.concurrent.duration._

package object security {
  case class SecurityClaims(authToken: Option[com.firebase.core.security.AuthToken],
                            ruleset: Option[RulesetLabel]) {

    /**
     * True if either part is set, so SecurityClaims(None, Some(label)) counts as non-empty.
     */
    def nonEmpty: Boolean = authToken.isDefined || ruleset.isDefined
  }

  object SecurityClaims {
    val empty = SecurityClaims(None, None)

    def fromToken(authToken: AuthToken) = SecurityClaims(Some(authToken), None)
  }

  sealed trait AppcheckStatus {
    def securityLabel: String
    def appId: Option[String]
  }

  /**
   * Failed statuses never carry an app id.
   */
  trait FailedAppcheckStatus extends AppcheckStatus {
    def errorMessage: String
    override def appId: Option[String] = None
  }

  case object MissingAppcheckToken extends FailedAppcheckStatus {
    override def errorMessage: String = "Missing appcheck token"
    override def securityLabel: String ="MISSING_OUTDATED_CLIENT"
  }

  case class ValidAppcheckToken(token: AppcheckToken) extends AppcheckStatus {
    override def securityLabel: String = "VALID"

    override def appId: Option[String] = Some(token.appID)
  }

  case class InvalidAppcheckToken(result: VisibleOperationFailure) extends FailedAppcheckStatus {
    override def errorMessage: String = "Invalid appcheck token"

    override def securityLabel: String = "INVALID"
  }

  object AppcheckStatus {
    /**
     * No token gives MissingAppcheckToken; a parse error gives InvalidAppcheckToken with that
     * failure; a parsed token counts only when its project number matches, so expected "123"
     * against token "456" gives InvalidAppcheckToken with an Unauthorized failure.
     */
    def fromParsingResult(projectNumber: String,
                          suppliedToken: Option[Result[VisibleOperationFailure, AppcheckToken]]): AppcheckStatus = {
      suppliedToken.map {
        case Error(f) =>
          InvalidAppcheckToken(f)
        case Value(token) =>
          if (token.projectNumber != projectNumber) {
            InvalidAppcheckToken(new Unauthorized("wrong project"))
          } else {
            ValidAppcheckToken(token)
          }
      }.getOrElse(MissingAppcheckToken)
    }
  }

  case class JwtOrSecret(raw: String) extends AuthToken

  sealed trait GCloudRole {
    def statsName: String
  }
  object GCloudRole {
    case object SuperUser extends GCloudRole {
      override def statsName = "super"
    }
    case object ReadWrite extends GCloudRole {
      override def statsName = "read_write"
    }
    case object ReadOnly extends GCloudRole {
      override def statsName = "read_only"
    }
    case object WriteOnly extends GCloudRole {
      override def statsName = "write_only"
    }

    /**
     * Lists each of the four roles once.
     */
    val ALL: Seq[GCloudRole] = Seq(SuperUser, ReadWrite, ReadOnly, WriteOnly)
  }

  /**
   * Project roles as the Cloud Resource Manager names them. Owners and editors may read and write,
   * viewers may only read.
   */
  val GCloudSuperUser: GCloudRole = GCloudRole.SuperUser
  /**
   * Owner and editor share ReadWrite, so their stats names are the same.
   */
  val GCloudOwner: GCloudRole = GCloudRole.ReadWrite
  val GCloudEditor: GCloudRole = GCloudRole.ReadWrite
  val GCloudViewer: GCloudRole = GCloudRole.ReadOnly

  type JwkSet = Set[JsonWebKey]

  /**
    * @param expires    Expiry time in seconds since the epoch.
    */
  case class GCloudToken(override val raw: String,
                         role: GCloudRole,
                         expires: Long,
                         authVar: Option[Map[String, Any]],
                         adminAuthInfo: Option[AdminAuthInfo] = None) extends AuthToken

  object GCloudToken {
    /**
     * One hour, held as 3600 seconds.
     */
    private val GCLOUD_TOKEN_EXPIRATION = 1.hour.toSeconds

    def apply(raw: String,
              role: GCloudRole,
              authVar: Option[Map[String, Any]],
              adminAuthInfo: Option[AdminAuthInfo]): GCloudToken = {
      // Current milliseconds are truncated to whole seconds, then an hour is added:
      // 1,700,000,000,500 ms gives 1,700,000,000 + 3600 = 1,700,003,600.
      val expires = System.currentTimeMillis().milliseconds.toSeconds + GCLOUD_TOKEN_EXPIRATION
      GCloudToken(raw, role, expires, authVar, adminAuthInfo)
    }
  }

  // Jackson stores the subtype in a "type" property, either "gCloudToken" or "jwtOrSecret", and
  // uses it to choose the class when reading.
  @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
  @JsonSubTypes(Array(
    new JsonSubTypes.Type(name = "gCloudToken", value = classOf[GCloudToken]),
    new JsonSubTypes.Type(name = "jwtOrSecret", value = classOf[JwtOrSecret])))
  sealed trait AuthToken {
    def raw: String
  }
}
