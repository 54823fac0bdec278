/*
 * Asks a remote check service over HTTP whether a caller's access token holds Realtime Database
 * permissions on a project, and reports whether audit logging is required for reads or writes.
 * requestBuilder turns a project, origin IP, permission and optional token into a signed POST,
 * using buildBody and the cached server credential. requestPermission sends it and retries through
 * the backoff strategy. parseResp and checkStatus then turn the JSON reply into grant, deny or
 * error. checkPermissions runs a CheckStrategy over these checks, keeps admin identity decoded
 * from any audit-context response header, and maps every failure onto a denial or a passed-through
 * error.
 */
package com.firebase.server.router.iam

import java.io.IOException
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import javax.net.ssl.SSLException
import com.firebase.core.metadata.Project
import com.firebase.core.security._
import com.firebase.core.stats.{GlobalStats, NamespaceStats}
import com.firebase.core.util.{ClientInfo, RandGen}
import com.firebase.server.client.{ChannelClosedException, HttpBesieger}
import com.firebase.server.router.IdleTimeoutException
import com.firebase.server.security.CredentialCache
import com.firebase.server.util.ScheduledExecutorServiceExtensions
import com.firebase.util.backoffStrategy.BackoffStrategy
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.logging.Logging
import com.firebase.util.result.{Error, Result, TryConversion, Value}
import io.netty.buffer.Unpooled
import io.netty.channel.EventLoopGroup
import io.netty.handler.codec.http.{DefaultFullHttpRequest, HttpHeaders, HttpMethod, HttpResponseStatus}
import io.netty.util.CharsetUtil
import shaded.com.google.identity.ubermint.cloud.CloudUberMintLoggablePayload
import shaded.com.google.rpc.context.AuditContext
import shaded.com.google.security.credentials.Authenticator.LoggableUberMintProto
import shaded.google.api.servicecontrol.`type`.AuditLog
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Failure, Success, Try}

case class CrmParsingFailure(msg: String, cause: Throwable = null) extends Exception(msg, cause)

object ChemistCrmClient extends Logging {

  private val AUDIT_CONTEXT_HEADER = "x-goog-ext-415355221-bin"
  // Origin IP sent when there is no client address to report.
  private val CAL_DEFAULT_ORIGIN_IP = "0.0.0.0"

  /**
   * With Some(v) this yields a one-entry map under "headers" holding f(v); with None it yields an
   * empty map, so merging it into the request attributes adds nothing. For example, Some("abc")
   * with the bearer mapping adds "headers" -> Map("authorization" -> "Bearer abc").
   */
  private def maybeHeaders[T](value: Option[T], f: T => Any = (x: T) => identity(x)): Map[String, Any] =
    value.map((v: T) => Map("headers" -> f(v))).getOrElse(Map.empty)

  private def buildBody(
    projectNumber: String,
    originIp: String,
    permission: RTDBPermission,
    serviceConfigId: String,
    accessToken: Option[String]
  ): Map[String, AnyRef] =
    // The resource name and type come from the project number and the permission's resourceType.
    // The request id is a fresh random 7-character string on every call, so retries of the same
    // check carry different ids.
    Map(
      "serviceConfigId" -> serviceConfigId,
      "attributes" -> Map(
        "origin" -> Map(
          "ip" -> originIp
        ),
        "request" -> (Map(
          "id" -> RandGen.Default.getInsecureRandomString(7),
          "method" -> "GET",
          "scheme" -> "https",
          "path" -> "https://my-rtdb.firebaseio.com",
          "host" -> "firebaseio.com"
        ) ++ maybeHeaders[String](accessToken, tok => Map("authorization" -> s"Bearer $tok"))),
        "api" -> Map(
          "operation" -> "-"
        ),
        "resource" -> Map(
          "name" -> s"projects/$projectNumber"
        )
      ),
      "resources" -> List(
        Map(
          "name" -> s"projects/$projectNumber",
          "type" -> s"firebasedatabase.googleapis.com/${permission.resourceType}",
          "permission" -> permission.name
        )
      ),
      "flags" -> "SKIP_ACTIVATION_CHECK,SKIP_AUDIT_LOGGING"
    )

  case class Status(code: Integer, message: String, details: AnyRef)
  case class ChemistResp(status: Option[Status], headers: Map[String, String])

  private val COMMON_ERRORS = Seq(
    "Request had invalid authentication credentials. Expected OAuth 2 access token or self-signed JWT token",
    "Request had insufficient authentication scopes"
  )

  private val OK_CODE: Integer = 0
  private val PERMISSION_DENIED_CODE: Integer = 7
  private val INVALID_ARGUMENT: Integer = 3
  private val INVALID_CONSUMER: Pattern = "^Consumer 'projects/.*' is invalid: .*".r.pattern

  case class UnexpectedStatus(status: Status) extends Exception(status.toString)
  /**
   * A missing status or a null code counts as a grant, code 7 as a denial, and code 3 as a denial
   * only when its message matches INVALID_CONSUMER. So code 3 with "Consumer 'projects/12' is
   * invalid: x" gives Value(false), while code 3 with any other message, or code 5, gives
   * Error(UnexpectedStatus).
   */
  def checkStatus(status: Option[Status]): Result[Exception, Boolean] =
    // Anything that's not an explicit pass or deny gives an exception.
    status.map(x => x.code) match {
      case None => Value(true)
      case Some(null) => Value(true)
      case Some(OK_CODE) => Value(true)
      case Some(PERMISSION_DENIED_CODE) => Value(false)
      case Some(INVALID_ARGUMENT)
        if status.exists(s => s.message != null && ChemistCrmClient.INVALID_CONSUMER.matcher(s.message).matches()) =>
        // An invalid consumer means the project number was invalid; treat it as a denial.
        Value(false)
      case _ =>
        // Common errors are logged rarely, uncommon ones more often.
        val msg = status.get.message
        if (msg != null && COMMON_ERRORS.exists(x => msg.contains(x))) {
          GlobalStats.doOncePer(1 hour, info(s"chemist check denied with a common status: ${status.get}"),
            "")
        } else {
          GlobalStats.doOncePer(10 seconds, warn(s"chemist check denied with an uncommon status: ${status.get}"),
            "")
        }

        Error(UnexpectedStatus(status.get))
    }

  /**
   * Decodes the header as base64, parses AuditContext, then parses AuditLog from its embedded
   * bytes, and requires a cloud audit log. Each failing step ends the chain with its own
   * CrmParsingFailure message, so the first broken layer is the one reported.
   */
  private def parseAuditContext(auditHeader: String): Result[CrmParsingFailure, AdminAuthInfo] = {
    for {
      decoded <- Try(Base64.getDecoder.decode(auditHeader)).asResult
        .errorMap(CrmParsingFailure("unable to decode audit header", _))

      auditContext <- Try(AuditContext.parseFrom(decoded)).asResult
        .errorMap(CrmParsingFailure("unable to parse audit context proto from header", _))

      auditLog <- Try(AuditLog.parseFrom(auditContext.getAuditLog)).asResult
        .errorMap(CrmParsingFailure("unable to parse audit log from bytes", _))

      _ <- Result.errorIf(!auditLog.hasCloudAuditLog)(CrmParsingFailure("missing cloud audit log"))

      cloudAuditLog = auditLog.getCloudAuditLog.getLog

      // Prefer the authentication info; fall back to the loggable uber mint.
      info <- if (cloudAuditLog.hasAuthenticationInfo &&
                  cloudAuditLog.getAuthenticationInfo.getSerializedSize > 0) {
        val adminAuthInfo = cloudAuditLog.getAuthenticationInfo
        val m = AdminAuthInfo(
          adminAuthInfo.getPrincipalEmail,
          adminAuthInfo.getPrincipalSubject,
          adminAuthInfo.getAuthoritySelector
        )
        // Non-empty bytes can still decode to an AdminAuthInfo that reports isEmpty, which is
        // turned into a parse failure instead of being returned.
        Result.errorIf(m.isEmpty)(
          CrmParsingFailure(s"empty authenticationInfo: $adminAuthInfo")).map(_ => m)
      } else if (!cloudAuditLog.getLoggableUbermint.isEmpty) {
        for {
          uberMint <- Try(LoggableUberMintProto.parseFrom(cloudAuditLog.getLoggableUbermint)).asResult
            .errorMap(CrmParsingFailure("unable to parse uber mint from bytes", _))

          cloudUberMint <- Try(CloudUberMintLoggablePayload
              .parseFrom(uberMint.getLoggablePlatformPayload.getValue))
            .asResult
            .errorMap(CrmParsingFailure("unable to parse cloud uber mint from loggable uber mint", _))

          // The uber-mint payload has no authority selector, so an empty string fills that field.
          m = AdminAuthInfo(cloudUberMint.getPrimaryEmail, cloudUberMint.getPrincipalSubject, "")

          _ <- Result.errorIf(m.isEmpty)(
            CrmParsingFailure(s"empty cloudUberMint: $cloudUberMint"))
        } yield m
      } else {
        Error(CrmParsingFailure(s"cloudAuditLog has neither authenticationInfo nor loggableUbermint: ${cloudAuditLog}"))
      }
    } yield info
  }

  /**
   * Any JSON decoding failure is wrapped in CrmParsingFailure with the raw response text.
   * checkPermissions later turns that failure into a permission denial.
   */
  def parseResp(data: String): Future[ChemistResp] =
    Future.fromTry {
      JSONEncoder.RAW
        .parse[ChemistResp](data)
        .recoverWith {
          case e =>
            Failure(CrmParsingFailure(s"Failed to parse ChemistResp: $data", e))
        }
    }

  /**
   * Built once per check and called again on every retry with the HTTP client, so a credential
   * refreshed between attempts is picked up.
   */
  type PermissionRequestBuilder = HttpBesieger => Result[CrmHttpFailure, DefaultFullHttpRequest]
}

class ChemistCrmClient(
  rtdbService: String,
  httpClient: HttpBesieger,
  eventLoop: EventLoopGroup,
  credentialCache: CredentialCache,
  serviceConfigId: Option[String],
  retryStrategy: BackoffStrategy
)(implicit context: ExecutionContext)
    extends CrmClientFactory
    with CALEnablementClient
    with Logging {

  import ChemistCrmClient._

  /**
   * Blocks the calling thread for up to one minute and rethrows any failure, including a timeout,
   * to the caller. It sends the default origin IP and no access token. The result depends only on
   * whether the audit-context header is present, not on the grant.
   */
  def logWriteRequired(
    project: String,
    permission: RTDBPermission
  ): Boolean = {
    val f: Future[Boolean] = for {
      respStr <- requestPermission(
        requestBuilder(project, CAL_DEFAULT_ORIGIN_IP, permission, None), retryStrategy)
      resp <- parseResp(respStr)
      granted <- checkStatus(resp.status).asFuture
    } yield {
      if (granted) {
        // A grant is still reported at error level; the returned value is unaffected.
        error(s"chemist returned success for logWriteRequired($project, $permission)")
      }

      // An audit context header in the response means logging is required.
      resp.headers != null && resp.headers.contains(AUDIT_CONTEXT_HEADER)
    }
    // Await.result throws TimeoutException if retries and backoff take longer than the minute.
    Await.result(f, 1 minute)
  }

  override def readLogRequired(projectNumber: String): Boolean =
    logWriteRequired(projectNumber, Permissions.DATA_GET)

  override def writeLogRequired(projectNumber: String): Boolean =
    logWriteRequired(projectNumber, Permissions.DATA_UPDATE)

  /**
   * The returned function only forwards its arguments, together with the strategy fixed here, to
   * checkPermissions.
   */
  override def create(strategy: CheckStrategy): CrmClient = {
    (
      nsStats: Option[NamespaceStats],
      project: Option[Project],
      accessToken: String,
      clientInfo: ClientInfo,
      authVar: Option[Map[String, Any]]) =>
      checkPermissions(strategy, nsStats, project, accessToken, clientInfo, authVar)
  }

  private def checkPermissions(
    strategy: CheckStrategy,
    nsStats: Option[NamespaceStats],
    project: Option[Project],
    accessToken: String,
    clientInfo: ClientInfo,
    authVar: Option[Map[String, Any]]
  ): Future[GCloudToken] = {
    // Fail if we don't have a project.
    project match {
      // A missing project fails immediately with a denial and sends no request.
      case None => Future.failed(CloudResourceManagerPermissionDenied)
      case Some(project) =>
        // Shared by every check the strategy runs for this one call. Whichever check last decoded
        // the header wins, and the value read when the strategy completes goes into the token.
        val lastAdminAuthInfo = new AtomicReference[Option[AdminAuthInfo]](None)

        def warningLog(msg: String) =
          // Rate-limited per namespace and emitted only when namespace stats exist.
          nsStats.foreach(s => s.doOncePer(1 minute, warn(s"chemist check for project $project namespace: ${s.ns}: $msg"),
            "WSebmBDeYJEf7OxGDwMTrsKBC6w="))

        def check(permission: RTDBPermission): Future[Boolean] = {
          for {
            respStr <- requestPermission(
              requestBuilder(project.number, clientInfo.remoteAddress.toString, permission, Some(accessToken)),
              retryStrategy)
            resp <- parseResp(respStr)
            granted <- checkStatus(resp.status).asFuture
          } yield {
            // Record the admin auth info from the audit context header, if present.
            if (resp.headers != null && resp.headers.contains(AUDIT_CONTEXT_HEADER)) {
              // A header that cannot be decoded is only logged. The grant result still stands, and
              // lastAdminAuthInfo keeps its previous value.
              parseAuditContext(resp.headers(AUDIT_CONTEXT_HEADER)) match {
                case Value(v) =>
                  lastAdminAuthInfo.set(Some(v))
                case Error(e) =>
                  GlobalStats.doOncePer(1 minute, error("cannot parse admin auth info", e),
                    "")
              }
            }

            granted
          }
        }

        nsStats.foreach(_.logChemistCheckRequests())
        GlobalStats
          .timeIamCheckRequest {
            strategy
              .checkPermission(check(_), warningLog)
              .transformWith {
                case Success(r) =>
                  GlobalStats.logIamCheckGranted(r.statsName)
                  Future.successful(GCloudToken(accessToken, r, authVar, lastAdminAuthInfo.get()))
                case Failure(CloudResourceManagerPermissionDenied) =>
                  GlobalStats.logIamCheckDenied()
                  Future.failed(CloudResourceManagerPermissionDenied)
                case Failure(_: UnexpectedStatus) =>
                  GlobalStats.logIamCheckInvalidToken()
                  Future.failed(CloudResourceManagerPermissionDenied)
                case Failure(e: CrmParsingFailure) =>
                  GlobalStats.logIamCheckFailure()
                  error("Cannot parse chemist check response", e)
                  Future.failed(CloudResourceManagerPermissionDenied)
                case Failure(e) =>
                  nsStats.foreach(_.logChemistCheckFailures())
                  GlobalStats.logIamCheckFailure()
                  Future.failed(e)
              }
          }
    }
  }

  private def requestBuilder(
    projectNumber: String,
    originIp: String,
    permission: RTDBPermission,
    accessToken: Option[String]
  ): PermissionRequestBuilder = {
    client =>
      // A missing credential returns an error instead of throwing, so requestPermission treats it
      // like a failed attempt and retries it.
      credentialCache.credential match {
        case None =>
          Error(CrmHttpFailure("ChemistCrmClient has no credential available"))
        case Some(cred) =>
          val body = buildBody(
            projectNumber,
            originIp,
            permission,
            serviceConfigId.getOrElse("latest"),
            accessToken = accessToken
          )
          val bodyBuf = Unpooled.copiedBuffer(
            JSONEncoder.RAW.render(body).get.getBytes(StandardCharsets.UTF_8))
          val req = client
            .newRequest(s"/v2/services/$rtdbService:check", HttpMethod.POST, bodyBuf)

          HttpHeaders.setHeader(req, "Content-Type", "application/json")
          HttpHeaders
            .setHeader(req, "Authorization", s"Bearer ${cred.accessToken}")
          Value(req)
      }
  }

  /**
   * Every path completes the promise exactly once: with the body on HTTP 200, through retry on
   * known transport or HTTP failures, or with a failure on unknown exceptions. Unknown exceptions
   * are never retried.
   */
  private def requestPermission(
    requestBuilder: PermissionRequestBuilder,
    backoffStrategy: BackoffStrategy
  ): Future[String] = {
    def retry(
      httpCrmFailure: CrmHttpFailure,
      backoffStrategy: BackoffStrategy,
      p: Promise[String]
    ): Unit =
      // Each retry calls requestPermission recursively with the next strategy, which rebuilds the
      // request. When nextDelay returns None, the last CrmHttpFailure becomes the final error.
      backoffStrategy.nextDelay match {
        case Some((delay, nextStrategy)) =>
          GlobalStats.doOncePer(10 seconds, warn(s"Retrying IAM check", httpCrmFailure),
            "")
          p.completeWith(
            eventLoop.delayedFuture(delay) {
              GlobalStats.logIamCheckRetry()
              requestPermission(requestBuilder, nextStrategy)
            })
        case None =>
          p.failure(httpCrmFailure)
      }

    val p = Promise[String]
    requestBuilder(httpClient) match {
      case Error(err) =>
        retry(err, backoffStrategy, p)
      case Value(req) =>
        GlobalStats.timeIamCheckLatency(httpClient.send(req)).onComplete {
          case Success(resp) =>
            // The body is copied to a String before release below, so the promise never holds the
            // released buffer.
            val body = resp.content.toString(CharsetUtil.UTF_8)
            val status = resp.getStatus
            // Any non-200 status, such as 403 or 500, is retried like a transport error. It never
            // goes to checkStatus.
            if (status != HttpResponseStatus.OK) {
              // Refresh the credential on 401 before retrying.
              if (status == HttpResponseStatus.UNAUTHORIZED) {
                credentialCache.refreshCredential()
              }
              retry(CrmHttpFailure(s"Non-200 server response\n${resp}\n${body}"),
                backoffStrategy, p)
            } else {
              p.success(body)
            }
            // Release runs after the promise is completed; only the String copy escapes.
            resp.release()
          case Failure(_: UnknownHostException) =>
            retry(CrmHttpFailure(s"Failed to resolve host ${httpClient.host.fqdn}"), backoffStrategy, p)
          case Failure(e: SSLException) =>
            retry(CrmHttpFailure(s"SSL handshake failed", e), backoffStrategy, p)
          // Both idle and plain timeouts are retried with the same message; no cause is attached.
          case Failure(_: IdleTimeoutException | _: TimeoutException) =>
            retry(CrmHttpFailure(s"Timeout while calling IAM service"), backoffStrategy, p)
          case Failure(e: IOException) =>
            retry(CrmHttpFailure(s"IOException on the request!", e), backoffStrategy, p)
          // Matched after IOException, so it catches only a ChannelClosedException that is not
          // also an IOException.
          case Failure(ChannelClosedException) =>
            retry(
              CrmHttpFailure(s"Channel closed on the request! ${httpClient.host.fqdn}"),
              backoffStrategy,
              p)
          case Failure(t) =>
            p.failure(
              CrmHttpFailure(
                s"Unknown exception caught while fetching gcloud permissions",
                t))
        }
    }
    p.future
  }
}
