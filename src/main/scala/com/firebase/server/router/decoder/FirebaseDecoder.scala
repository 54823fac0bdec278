/*
 * Turns each incoming HTTP request on a Netty channel into a routed request object: a namespace
 * request, a non-namespace request, or a bad request carrying a REST error. The companion object
 * holds pure parsing helpers for the host subdomain, path segments and suffix, user agent, client
 * address, method override, App Check and GMP ids and the Forge checks, plus two per-channel
 * attributes. The handler class chains them in decodeRequest and then asynchronously looks up the
 * namespace owner and the auth claims. decode stores each request's decoding future on the
 * channel, so decoded requests are emitted in arrival order even though each one's work starts at
 * once.
 */
package com.firebase.server.router.decoder

import java.net.{SocketAddress, URI}

import com.firebase.server.http.HttpRequestParameters
import com.firebase.util.collections.path.Path
import com.firebase.util.encoding.Ints._
import com.firebase.util.logging.Logging
import com.firebase.core.NamespaceBundle
import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.server.rest.RestError
import com.firebase.server.rest.RestError._
import com.firebase.server.rest.HttpRequestExtentions
import com.firebase.core.namespace.NamespaceSystem
import com.firebase.core.namespace.annealing.AnnealingSystem
import com.firebase.core.namespace.cluster.LocalRequest
import com.firebase.core.security.{CredentialVerifier, CrmClient, CrmClients, TokenServiceClients}
import com.firebase.core.stats.GlobalStats
import com.firebase.core.util.{ClientInfo, UserAgentSummary}
import com.firebase.core.util.UserAgentSummary.Browser.Firebase
import com.firebase.core.util.UserAgentSummary.Device.Jvm
import com.firebase.core.util.UserAgentSummary.Platform.Native
import com.firebase.server.router._
import com.firebase.server.response.messages.CustomHeaders

import scala.concurrent.{ExecutionContext, Future}
import akka.actor.ActorSystem

import scala.util.{Failure, Success, Try}
import com.google.common.annotations.VisibleForTesting

import io.netty.channel.{Channel, ChannelHandler, ChannelHandlerContext, ChannelInboundHandlerAdapter}
import io.netty.handler.codec.http.HttpHeaders.Names
import io.netty.handler.codec.http.{HttpHeaders, HttpMethod, HttpRequest, QueryStringDecoder}
import io.netty.handler.codec.DecoderException
import net.sf.uadetector.ReadableUserAgent
import net.sf.uadetector.service.UADetectorServiceFactory

import com.firebase.util.result._

import io.netty.util.AttributeKey

/**
 * The suffix kind decides routing in decodeRequest: NamespaceSuffix values go through namespace
 * ownership and auth, while NonNamespaceSuffix values become a NonNamespaceRequest straight away.
 */
sealed trait Suffix
object Suffix {
  /**
   * Matching is exact and case-sensitive, so "JSON" maps to UnknownSuffix; the empty string, as
   * produced by a trailing dot like "foo.", maps to NoSuffix.
   */
  def apply(s: String): Suffix = s match {
    case "json" => JsonSuffix
    case "xml"  => XmlSuffix
    case "lp"   => LongPollSuffix
    case "ws"   => WebsocketSuffix
    case "ico"  => IcoSuffix
    case "upload" => UploadSuffix
    case ""     => NoSuffix
    case _      => UnknownSuffix
  }
}
sealed trait NamespaceSuffix extends Suffix
sealed trait NonNamespaceSuffix extends Suffix
case object NoSuffix        extends NamespaceSuffix
case object JsonSuffix      extends NamespaceSuffix
case object LongPollSuffix  extends NamespaceSuffix
case object WebsocketSuffix extends NamespaceSuffix
case object UploadSuffix    extends NamespaceSuffix
case object XmlSuffix       extends NonNamespaceSuffix
case object IcoSuffix       extends NonNamespaceSuffix
case object UnknownSuffix   extends NonNamespaceSuffix

object FirebaseDecoder extends Logging {

  /*
   * CONSTANTS
   */
  lazy val uaParser = UADetectorServiceFactory.getResourceModuleParser

  /**
   * Query parameter that, when present, overrides the subdomain as the namespace candidate in
   * parseUri.
   */
  val NAMESPACE_PARAM = "ns"
  /**
   * isForgeRequest treats the request as Forge when this query parameter equals FORGE_REFERER.
   */
  val REFERER_QUERY_KEY = "r"
  val FORGE_REFERER = "f"

  /**
   * A request for this namespace is redirected to the namespace named after this host, lowercased.
   */
  val HEALTH_CHECK_NAMESPACE = "firebase-health-check"

  final val FORWARDED_IP_HEADER = "X-Real-IP"
  final val REUSED_SSL_SESSION = "X-SSL-Session-Reused"
  final val REQUEST_NUMBER_FOR_CONNECTION = "X-Request-Num"

  /**
   * Per-channel flag, rewritten on every request by decodeRequest.
   */
  private final val REUSED_SSL_SESSION_KEY =
    AttributeKey.valueOf[Boolean]("SSL_SESSION_REUSED")
  /**
   * Holds the future of the last request decoded on the channel so that the next one can wait for
   * it.
   */
  private final val PREVIOUS_DECODING_FUTURE =
    AttributeKey.valueOf[Future[Unit]]("PREVIOUS_DECODING_RESULT")

  private final val GMP_APP_ID_HEADER = "X-Firebase-GMPID"
  private final val GMP_APP_ID_QUERY_PARAM = "p"

  final val VALID_HOSTS: Set[String] = Set(
    "firebaseio.com",
    "firebaseio-staging.com",
    "c.firebase-staging.internal",
    "fblocal.com",
    "fblocal.app",
    "firebasedatabase-staging.app",
    "firebaseio-staging.com"
  )
  /**
   * Exact, case-sensitive lookup from a device or OS name in a native user agent to a device kind;
   * deviceToPlatform falls back to substring and prefix rules for names missing here.
   */
  final val DEVICE_NAMES: Map[String, UserAgentSummary.Device with Product with Serializable] =
    Map("iPod touch" -> UserAgentSummary.Device.Ios,
        "Apple Watch" -> UserAgentSummary.Device.Ios,
        "Mac OS X" -> UserAgentSummary.Device.MacOs,
        "macOS" -> UserAgentSummary.Device.MacOs,
        "Apple TV" -> UserAgentSummary.Device.MacOs,
        "darwin" -> UserAgentSummary.Device.MacOs,
        "Android" -> UserAgentSummary.Device.Android,
        "Node" -> UserAgentSummary.Device.Node,
        "AdminGo" -> UserAgentSummary.Device.AdminGo,
        "AdminNode" -> UserAgentSummary.Device.AdminNode,
        "AdminJava" -> UserAgentSummary.Device.AdminJava,
        "AdminPython" -> UserAgentSummary.Device.AdminPython,
        "AppEngine" -> UserAgentSummary.Device.AppEngine,
        "DotNet" -> UserAgentSummary.Device.DotNet,
        "Java HotSpot(TM) 64-Bit Server VM" -> UserAgentSummary.Device.Jvm,
        "Java HotSpot(TM) Server VM" -> UserAgentSummary.Device.Jvm,
        "Java HotSpot(TM) Client VM" -> UserAgentSummary.Device.Jvm,
        "Java HotSpot(TM) 64-Bit Client VM" -> UserAgentSummary.Device.Jvm,
        "OpenJDK 64-Bit Server VM" -> UserAgentSummary.Device.Jvm,
        "windows" -> UserAgentSummary.Device.Windows,
        "linux" -> UserAgentSummary.Device.Linux)
  // Substrings of a device name that identify it as a JVM when it is not in DEVICE_NAMES.
  final val KNOWN_JVM_STRINGS = Set("IBM", "Java", "OpenJDK", "Oracle", "JRockit")

  /**
   * Order of checks matters: the exact table wins, then JVM substrings (so any name containing
   * "Java" is a JVM), then iPhone/iPad and Node prefixes, and only then the OS segment equal to
   * "Android"; a null name yields None.
   */
  private def deviceToPlatform(deviceName: String, osVersion: String): Option[UserAgentSummary.Device] =
    Option(deviceName) match {
      case Some(s) =>
        DEVICE_NAMES.get(s) match {
          case Some(a) => Some(a)
          case None => {
            if (KNOWN_JVM_STRINGS.exists(jvm => s.contains(jvm))) {
              Some(Jvm)
            } else if (s.startsWith("iPhone") || s.startsWith("iPad")) {
              Some(UserAgentSummary.Device.Ios)
            } else if (s.startsWith("Node")) {
              Some(UserAgentSummary.Device.Node)
            } else if (osVersion.equals("Android")) {
              Some(UserAgentSummary.Device.Android)
            } else {
              None
            }
          }
        }

      case None => None
    }

  /**
   * Splits the agent on '/' and picks a layout by segment count: six segments are reported as iOS
   * with a fixed version, five segments are split three ways by the second and third segments, and
   * any other count leaves version and device empty.
   */
  private[decoder] def decodeFirebaseUserAgent(userAgentString: String): Option[UserAgentSummary] = {
    val parts = userAgentString.split('/')
    val (version, device) =
      if (parts.length == 6) {
        (Some("1.0.0"), Some(UserAgentSummary.Device.Ios))
      } else if (parts.length == 5) {
        // Version joins the third and fourth segments with '_', and the device is looked up by
        // exact name from the fifth.
        if (parts(1) == "HTTP") { // AppEngine app: Firebase/HTTP/20150818aNaN_9/Google_App_Engine/unknown
          (Some(parts(2) + "_" + parts(3)), DEVICE_NAMES.get(parts(4)))
        } else if (parts(2).contains(".")) { // Node / Admin backend: Firebase/3.0.0/0.12.3/Node630/darwin.
          // Only the part before the first '_' is kept, so "0.12.3_x" becomes "0.12.3"; the same
          // trimming is applied to the device segment.
          val semver = parts(2).split('_')(0)
          val osVersion = parts(3)
          val device = parts(4).split('_')(0)
          (Some(semver), deviceToPlatform(device, osVersion))
        } else { // Mobile client: the device name is the second '_'-separated part of the fourth segment
          val semver = null
          // lift(1) gives None when the fourth segment has no '_', so the device stays unknown;
          // otherwise the second part is lowercased and compared with each Device name.
          val os =
            parts(3)
              .split('_')
              .lift(1)
              .flatMap(name => {
                val lowerName = name.toLowerCase
                UserAgentSummary.Device.all.find(_.name == lowerName)
              })
          (Some(semver), os)
        }
      } else {
        (None, None)
      }

    // If the agent ends in something like " AppEngine-Google; ...", strip that part off and try again.
    if (version.isEmpty || device.isEmpty) {
      // Retries only when the text after the first space starts with the marker checked here,
      // parsing just the part before the space; indexOf returning 0 or -1 skips the retry.
      val indexOfSpace = userAgentString.indexOf(' ')
      if (indexOfSpace > 0 && userAgentString
            .substring(indexOfSpace)
            .startsWith(" AppEngine-Google")) {
        return decodeFirebaseUserAgent(userAgentString.substring(0, indexOfSpace))
      }
    }

    // Unparsed agents are counted and logged unless they have no '/' at all or come from the CLI
    // prefix checked here; the result is still returned.
    if (!(version.isDefined && device.isDefined) && parts.length > 1 && !userAgentString
          .startsWith("FirebaseCLI")) {
      GlobalStats.logUnknownNativeUA()
      info(() => s"Unable to parse native user agent: $userAgentString")
    }

    // Always Some: missing parts fall back to "unknown" and Device.Unknown, and the raw string is
    // kept.
    Some(
      UserAgentSummary(Firebase, version.getOrElse("unknown"), device.getOrElse(UserAgentSummary.Device.Unknown), Native, userAgentString))
  }

  /**
   * A null header gives None, so ClientInfo then carries no user agent summary.
   */
  private[decoder] def parseUserAgent(userAgentString: String): Option[UserAgentSummary] = {
    if (userAgentString == null) {
      None
    } else if (userAgentString.startsWith("Firebase")) {
      decodeFirebaseUserAgent(userAgentString)
    } else {
      val ua: ReadableUserAgent = uaParser.parse(userAgentString)
      Some(UserAgentSummary(ua, userAgentString))
    }
  }

  /**
    * Extracts the subdomain from a host string.
    *
    * @param host the host string to process
    * @param validHosts the host suffixes accepted after the subdomain
    *
    * @example {{{
    * assert(FirebaseDecoder.parseSubdomain("example.firebaseio.com", VALID_HOSTS) == Some("example"))
    * assert(FirebaseDecoder.parseSubdomain(null, VALID_HOSTS) == None)
    * }}}
    */
  def parseSubdomain(host: String, validHosts: Set[String]): Option[String] = {
    if (host == null) {
      return None
    }
    // The port is cut off first, so "foo.firebaseio.com:443" gives segments foo, firebaseio, com,
    // and a host with fewer than three segments, like "localhost", never has a subdomain.
    val segs = host.split(":")(0).split("\\.")

    if (segs.length < 3) {
      return None
    }

    // For "ns.r1.fblocal.app" the first two segments are dropped, giving suffix "fblocal.app",
    // which is in the set, so the result is Some("ns"); only the suffix is lowercased, not the
    // returned subdomain.
    val suffix = if (segs.last == "app") {
      // .app hosts carry one more segment after the subdomain
      segs.drop(2).mkString(".").toLowerCase
    } else {
      segs.tail.mkString(".").toLowerCase
    }
    if (validHosts.contains(suffix)) {
      Some(segs(0))
    } else {
      None
    }
  }

  /**
    * Extract the token and suffix from a segment.
    *
    * @example {{{
    * parseSegment("hello.json") == ("hello", JsonSuffix)
    * }}}
    *
    * @param seg the path segment to process
    * @return a tuple of token and suffix
    */
  private def parseSegment(seg: String): (String, Suffix) = {
    // Splits at the last dot: "a.b.json" gives token "a.b" and JsonSuffix; ".json" gives a null
    // token, which parseUri treats as "drop the segment"; "foo." gives token "foo" with NoSuffix.
    val lastIndexOf = seg.lastIndexOf('.')
    lastIndexOf match {
      case -1 => (seg, NoSuffix)
      case _ =>
        val suffix = Suffix(seg.substring(lastIndexOf + 1))
        val token = if (lastIndexOf == 0) null else seg.substring(0, lastIndexOf)
        (token, suffix)
    }
  }

  /**
    * The result of parsing a URI.
    *
    * We allow the namespace to be absent to support non-namespaced requests.
    *
    * @example
    * {{{
    * UriParsingResult(
    *   namespaceName=Some("foo"),
    *   path=List("bar", "baz"),
    *   suffix=JsonSuffix,
    *   queryParams=new HttpRequestParameters(Some(new QueryStringDecoder("/bar/baz.json?print=silent")))
    * )
    * // foo.firebaseio.com/bar/baz.json?print=silent
    * }}}
    */
  case class UriParsingResult(namespaceName: Option[String],
                              path: Path,
                              suffix: Suffix,
                              queryParams: HttpRequestParameters)

  /**
    * Parses a URI given a subdomain.
    *
    * @param rawUri the raw URI string.
    * @param subdomain the subdomain of the request.
    * @param headers the request headers.
    * @return a UriParsingResult.
    * @example
    * {{{
    * parseUri("/foo/bar.json?print=silent", "baz", headers) =
    *   Value(UriParsingResult(
    *     namespaceName=Some("baz"),
    *     path=List("foo", "bar"),
    *     suffix=JsonSuffix,
    *     queryParams=new HttpRequestParameters(Some(new QueryStringDecoder("/foo/bar.json?print=silent")))
    *   ))
    * }}}
    */
  def parseUri(rawUri: String,
               subdomain: String,
               headers: HttpHeaders): Result[RestError, UriParsingResult] = {
    // Any IllegalArgumentException or IllegalStateException thrown here, such as one raised while
    // decoding the query string, becomes a BadRequest; every other exception is rethrown by
    // mapError.
    TryConversion(Try {
      val qs = new QueryStringDecoder(rawUri)
      val path = qs.path() // Decodes percent-encoded characters and subsequently UTF-8 chars

      val params = new HttpRequestParameters(Some(qs))

      // A path not starting with '/' is answered with no namespace and UnknownSuffix, so
      // decodeRequest routes it as a non-namespace request; the return leaves parseUri directly.
      if (path.length > 0 && path(0) != '/') {
        return new Value(UriParsingResult(None, Nil, UnknownSuffix, params))
      }
      // Empty segments are dropped, so "//a///b" and "/a/b" give the same path.
      var pathSegs = path.split("/").filter(!_.isEmpty)

      // The namespace query parameter wins over the host subdomain; the candidate is lowercased
      // before validation, and an invalid name yields None, which decodeRequest reports as
      // InvalidNamespace for namespace suffixes.
      val nsCandidate = Option(params.get(NAMESPACE_PARAM)).getOrElse(subdomain)
      val ns: Option[String] =
        if (NamespaceMetadata.isValidNamespaceName(nsCandidate.toLowerCase)) {
          Some(nsCandidate.toLowerCase)
        } else None

      if (pathSegs.isEmpty) {
        UriParsingResult(ns, Nil, NoSuffix, params)
      } else {
        val (token, suffix) = parseSegment(pathSegs.last)
        // The suffix is removed from the last segment in place; when the segment was only the
        // suffix (".json") the whole segment is removed, so "/a/.json" gives path List("a"). With
        // NoSuffix the segment is kept as written, trailing dot included.
        if (suffix != NoSuffix) {
          if (token != null) {
            pathSegs(pathSegs.length - 1) = token
          } else {
            pathSegs = pathSegs.slice(0, pathSegs.length - 1)
          }
        }

        UriParsingResult(ns, pathSegs.toList, suffix, params)
      }
    }).mapError({
      case (_: IllegalArgumentException) | (_: IllegalStateException) => RestError.BadRequest
      case (e: Throwable)                                             => throw e
    })
  }

  /**
   * A suffix starting with '.' matches any host ending with it, so ".b.c" matches "a.b.c"; a
   * suffix without a leading dot must equal the host exactly.
   */
  def matchesForgeSuffix(suffix: String, host: String): Boolean = {
    if (suffix.startsWith(".")) {
      host.endsWith(suffix)
    } else {
      suffix == host
    }
  }

  /**
    * Tests whether the request comes from Firebase Forge.
    */
  def isForgeRequest(params: HttpRequestParameters,
                     maybeReferer: Option[String],
                     maybeOrigin: Option[String],
                     forgeSuffixes: Set[String]) = {
    // A referer that is absent, cannot be parsed as a URI or has no host counts as not Forge.
    def refererIsForge = {
      val matchingHost =
        for {
          refererString <- maybeReferer
          refererUri <- Try(new URI(refererString)).toOption
          refererHost <- Option(refererUri.getHost)
          if forgeSuffixes.exists(matchesForgeSuffix(_, refererHost))
        } yield refererHost
      matchingHost.isDefined
    }

    def originIsForge = {
      val matchingHost =
        for {
          originString <- maybeOrigin
          originUri <- Try(new URI(originString)).toOption
          originHost <- Option(originUri.getHost)
          if forgeSuffixes.exists(matchesForgeSuffix(_, originHost))
        } yield originHost
      matchingHost.isDefined
    }

    // Checks run lazily in the order referer, origin, query parameter, and the first match ends
    // the check.
    def forgeInQueryParams = {
      Option(params.get(REFERER_QUERY_KEY)).contains(FORGE_REFERER)
    }

    refererIsForge || originIsForge || forgeInQueryParams
  }

  /**
    * Gets the GMP App ID from the custom header, if present, or the 'p' query parameter, if present.
    */
  def extractGMPAppID(httpHeaders: HttpHeaders, params: HttpRequestParameters): Option[String] = {
    // The header wins whenever it is present, even with an empty value, and the 'p' parameter is
    // then ignored.
    if (httpHeaders.contains(GMP_APP_ID_HEADER)) {
      Some(httpHeaders.get(GMP_APP_ID_HEADER))
    } else {
      Option(params.get(GMP_APP_ID_QUERY_PARAM))
    }
  }

  def parseClientInfo(channel: Channel, headers: HttpHeaders) = {
    // The X-Real-IP header value, when present, replaces the socket's remote address in
    // ClientInfo.
    val remoteAddress = channel.remoteAddress
    val realRemote = extractRealRemote(headers)
    val userAgent = FirebaseDecoder.parseUserAgent(headers.get(Names.USER_AGENT))

    ClientInfo(
      realRemote.getOrElse(remoteAddress),
      userAgent
    )
  }

  private def extractRealRemote(headers: HttpHeaders): Option[SocketAddress] = {
    val realIp = headers.get(FORWARDED_IP_HEADER)
    if (realIp != null) {
      Some(new IpAddress(realIp))
    } else {
      None
    }
  }

  /**
   * The header is considered first; the query parameter is consulted only for POST requests. The
   * first non-null value, uppercased, replaces the method, and a value HttpMethod.valueOf rejects
   * leaves the method unchanged.
   */
  private def setHttpMethodFromOverride(msg: HttpRequest,
                                        headers: HttpHeaders,
                                        params: HttpRequestParameters): Unit = {
    Stream[String](
      headers.get("x-http-method-override"),
      if (msg.getMethod == HttpMethod.POST) {
        params.get("x-http-method-override")
      } else null
    ).flatMap(Option(_)).headOption.foreach { method =>
      try {
        msg.setMethod(HttpMethod.valueOf(method.toUpperCase))
      } catch {
        case _: IllegalArgumentException => // ignore
      }
    }
  }

  def reusedSslSession(ch: Channel) = ch.attr(REUSED_SSL_SESSION_KEY).get()
  def setReusedSslSession(ch: Channel, reusedSsl: Boolean) = ch.attr(REUSED_SSL_SESSION_KEY).set(reusedSsl)

  /**
   * The first request on a channel has nothing stored, so it waits on an already completed future.
   */
  def previousDecodingFuture(ch: Channel) = {
    val future = ch.attr(PREVIOUS_DECODING_FUTURE).get()
    if (future == null) Future.unit
    else future
  }
  def setPendingDecodingFuture(ch: Channel, future: Future[Unit]) = ch.attr(PREVIOUS_DECODING_FUTURE).set(future)
}

/**
  * FirebaseDecoder is a Netty inbound handler that decodes each [[io.netty.handler.codec.http.HttpRequest]]
  * into a [[NamespacePipelineRequest]] ([[NamespaceRequest]], [[NonNamespaceRequest]] or [[BadRequest]]).
  * <p/>
  * The raw request is passed on right away; the decoded request follows once decoding (including the
  * asynchronous namespace ownership lookup) completes, in the order the requests arrived on the channel.
  */
@ChannelHandler.Sharable
class FirebaseDecoder(nsSystem: NamespaceSystem,
                      actorSystem: ActorSystem,
                      annealingSystem: AnnealingSystem,
                      authTokenParser: CredentialVerifier,
                      forgeSuffixes: Set[String],
                      validHosts: Set[String],
                      crmClients: CrmClients,
                      tokensClients: TokenServiceClients)
    extends ChannelInboundHandlerAdapter
    with NettyLogging {

  import FirebaseDecoder._

  /**
   * HttpRequest messages are decoded; anything else is passed along unchanged. Errors are rethrown
   * as DecoderException, wrapping any that are not one already.
   */
  override protected def channelRead(ctx: ChannelHandlerContext, msg: scala.Any): Unit = {
    try {
      msg match {
        case request: HttpRequest =>
          decode(ctx, request)
        case m: Any => {
          ctx.fireChannelRead(msg)
        }
      }
    } catch {
      case e: DecoderException => throw e
      case e: Exception        => throw new DecoderException(e)
    }
  }

  protected def decode(ctx: ChannelHandlerContext, msg: HttpRequest): Unit = {
    // Callbacks run on the channel's own executor, so the fireChannelRead and close calls below
    // happen on the channel's event loop.
    implicit val context = ExecutionContext.fromExecutor(ctx.executor())

    // Decoding starts right away; only the emission of the result waits for the previous request's
    // future, which keeps pipelined requests in order.
    val decodingFuture = decodeRequest(ctx, msg)
    val previousDecoding = FirebaseDecoder.previousDecodingFuture(ctx.channel)
    // If any earlier decoding failed, this chained future fails too, so every later request on the
    // channel also closes the channel rather than being emitted.
    val nextDecoding = previousDecoding.flatMap(_ => decodingFuture).transformWith({
      case Success(req) =>
        ctx.fireChannelRead(req)
        Future.unit
      case Failure(e) =>
        warn(() => "Unexpected decoding failure!", e)
        ctx.close()
        Future.failed(e)
    })
    // Replaces the stored future so the next request on this channel waits for this one.
    FirebaseDecoder.setPendingDecodingFuture(ctx.channel, nextDecoding)

    // The raw request goes upstream at once, ahead of its decoded form.
    ctx.fireChannelRead(msg)
  }

  protected def parseClientInfo(channel: Channel, headers: HttpHeaders) =
    FirebaseDecoder.parseClientInfo(channel, headers)

  protected def parseSubdomain(host: String, validHosts: Set[String]): Option[String] = {
    FirebaseDecoder.parseSubdomain(host, validHosts)
  }

  /**
   * The first path segment selects the resource manager client: the settings path uses the legacy
   * client, the admin, debug and metastore paths use the internal one, and every other path,
   * including none, uses the data client.
   */
  private def pickCloudResourceManagerClient(path: Path) = {
    path.headOption match {
      case Some(HttpRouterHandler.Constants.JSON_PATH_SETTINGS) => crmClients.legacy
      case Some(HttpRouterHandler.Constants.JSON_PATH_NSADMIN) => crmClients.internal
      case Some(HttpRouterHandler.Constants.JSON_PATH_DEBUG) => crmClients.internal
      case Some(HttpRouterHandler.Constants.JSON_PATH_METASTORE_CURRENT_STATS) => crmClients.internal
      case Some(HttpRouterHandler.Constants.JSON_PATH_METASTORE_PROPAGATION) => crmClients.internal
      case Some(HttpRouterHandler.Constants.JSON_PATH_METASTORE_WIPEOUT) => crmClients.internal
      case Some(HttpRouterHandler.Constants.JSON_PATH_INSPECT) => crmClients.data
      case _ => crmClients.data
    }
  }

  private def extractSecurityClaimsAndCredentials(
    crmClient: CrmClient,
    headers: HttpHeaders,
    params: HttpRequestParameters,
    initialClientInfo: ClientInfo,
    bundle: Option[NamespaceBundle]
  )(implicit ec: ExecutionContext): Future[ClientInfo] = {
    // transform turns every outcome, a failed token parse included, into success, storing the Try
    // in originalClaims, so this future does not fail because of a bad token.
    AuthTokenExtractor.parseTokenAndMaybeAuthorize(
      crmClient,
      headers,
      params,
      initialClientInfo,
      bundle.map(_.stats),
      bundle.flatMap(_.metadata.project.value)
    ).transform(t => Success(initialClientInfo.copy(originalClaims = t)))
      .map(clientInfo => {
        // Credentials are only set when the owner returned a local bundle, the claims parsed and
        // validation accepted them; otherwise originalCredentials becomes None.
        val credentials = for {
          bundle <- bundle
          securityClaims <- clientInfo.originalClaims.toOption
          credentials <- authTokenParser.validateSecurityClaims(
            securityClaims,
            bundle.metadata.authMetadata(tokensClients.stsClient.publicKeys),
            bundle.stats
          ).asOption
        } yield credentials
        clientInfo.copy(originalCredentials = credentials)
      })
  }

  /**
    * This is marked as [[VisibleForTesting]], but really just represents the inner part of the [[channelRead()]]
    * method.
    */
  @VisibleForTesting
  private[decoder] def decodeRequest(ctx: ChannelHandlerContext, msg: HttpRequest)(
      implicit ec: ExecutionContext
  ): Future[NamespacePipelineRequest] = {
    val headers = msg.headers()
    val keepAlive = HttpHeaders.isKeepAlive(msg)

    // The reuse flag is set when the SSL header equals "r" or the request number header parses to
    // more than 1, for example "X-Request-Num: 3".
    val reusedSslSession = headers.get(FirebaseDecoder.REUSED_SSL_SESSION) == "r"
    val requestNumberHeader = headers.get(FirebaseDecoder.REQUEST_NUMBER_FOR_CONNECTION)
    val keptAliveSession = {
      Option(requestNumberHeader).flatMap(tryParseBase10).exists(_ > 1)
    }
    FirebaseDecoder.setReusedSslSession(ctx.channel(), reusedSslSession || keptAliveSession)

    // A parsable cluster version header is passed to the annealing system as a reload hint;
    // unparsable values are ignored.
    Option(headers.get(CustomHeaders.X_FIREBASE_CLUSTER_VERSION))
      .flatMap(tryParseBase10)
      .foreach { version =>
        annealingSystem.reloadHint(Some(version), None, "request header")
      }

    // A var because the App Check token is added later; failure reads it when called, so errors
    // built after that point carry the token.
    var clientInfo = parseClientInfo(ctx.channel(), headers)

    def failure(error: RestError = RestError.BadRequest, renderJson: Boolean = false): BadRequest = {
      new BadRequest(keepAlive, clientInfo, error, renderJson)
    }

    // A request Netty could not decode gets a plain BadRequest without JSON rendering.
    if (msg.getDecoderResult.isFailure) {
      return Future.successful(failure())
    }

    val decodingResult = for {
      // A host header that is missing or not under a valid host fails with the "Invalid Firebase
      // Request" message before the URI is looked at.
      subdomain <- OptionConversion(this.parseSubdomain(headers.get("host"), validHosts))
        .orError(
          failure(RestError.BadRequest withMessage "Invalid Firebase Request")
        )
      parsedUri <- FirebaseDecoder.parseUri(msg.getUri, subdomain, headers)
        .errorMap(failure(_, renderJson = true))
      UriParsingResult(namespace, path, suffix, params) = parsedUri
    } yield {
      // The method override is applied to the request before it is emitted, so later handlers see
      // the overridden method.
      setHttpMethodFromOverride(msg, headers, params)

      val appcheckToken = AppCheckTokenExtractor.findAndParseToken(
        tokensClients.appCheckClient.publicKeys,
        headers,
        params
      )
      clientInfo = clientInfo.copy(appcheckToken = appcheckToken)

      suffix match {
        case nonNamespaceSuffix: NonNamespaceSuffix => {
          Future.successful(NonNamespaceRequest(path, nonNamespaceSuffix, params, keepAlive, clientInfo))
        }
        case namespaceSuffix: NamespaceSuffix => {
          val maybeNamespace = namespace.map {
            // The health-check namespace is served by this host's own namespace, with its name
            // lowercased.
            case HEALTH_CHECK_NAMESPACE =>
              nsSystem.hostInfo.thisHost.name.toLowerCase()
            case ns => ns
          }
          maybeNamespace match {
            case Some(ns) => {
              // A failed ownership lookup becomes a NamespaceUnavailable response rather than a
              // failed future, so the channel stays open.
              nsSystem.getOwner(ns).transformWith {
                case Failure(_) =>
                  Future.successful(failure(NamespaceUnavailable, renderJson = true))
                case Success(owner) => {
                  // Only a local owner can supply a bundle; for any other owner the auth step runs
                  // without one, which leaves credentials empty.
                  val bundle = owner match {
                    case local: LocalRequest => local.maybeBundle
                    case _ => None
                  }
                  extractSecurityClaimsAndCredentials(
                    pickCloudResourceManagerClient(path), headers, params, clientInfo, bundle)(actorSystem.dispatcher)
                    .map(updatedClientInfo => {
                      setNamespaceForLogging(ns, ctx)
                      withRenamedThread(ctx)(debug(() => "Sending message upstream; constructed NamespacePipelineRequest."))
                      // Auto-read is turned off for websocket requests, so later handlers choose
                      // when to read again.
                      if (suffix == WebsocketSuffix) ctx.channel().config().setAutoRead(false)
                      // A missing Content-Encoding counts as identity; any other value yields
                      // UnsupportedContentEncoding.
                      val contentEncoding = Option(headers.get("Content-Encoding")).getOrElse("identity")
                      contentEncoding match {
                        case "identity" =>
                          val isForge = FirebaseDecoder.isForgeRequest(
                            params, msg.referer, msg.origin, forgeSuffixes)
                          val gmpAppId = FirebaseDecoder.extractGMPAppID(headers, params)
                          NamespaceRequest(ns, path, namespaceSuffix, params, keepAlive, owner,
                            updatedClientInfo.copy(isForgeRequest = isForge, gmpAppId = gmpAppId))
                        case _ => failure(UnsupportedContentEncoding, renderJson = true)
                      }
                    })
                }
              }
            }
            case _ => Future.successful(failure(InvalidNamespace, renderJson = true))
          }

        }
      }
    }

    // A Value already holds the future; an Error holds a ready BadRequest, which is wrapped in a
    // completed future.
    decodingResult match {
      case Value(v) => v
      case Error(e) => Future.successful(e)
    }
  }

}
