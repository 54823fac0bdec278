/*
 * Turns a REST request's credentials into SecurityClaims. An AUTH_PARAM value is passed on
 * unchecked. Otherwise an ACCESS_TOKEN_PARAM query value, or failing that a Bearer Authorization
 * header, goes with any parsed AUTH_VARIABLE_OVERRIDE to the CrmClient permission check. The
 * ruleset label header is attached to every outcome.
 */
package com.firebase.server.router

import com.firebase.core.metadata.{Project, RulesetLabel}
import com.firebase.core.security.{CrmClient, JwtOrSecret, SecurityClaims}
import com.firebase.core.stats.{GlobalStats, NamespaceStats}
import com.firebase.core.util.ClientInfo
import com.firebase.server.http.HttpRequestParameters
import com.firebase.server.rest.RestHandler.{ACCESS_TOKEN_PARAM, AUTH_PARAM, AUTH_VARIABLE_OVERRIDE}
import com.firebase.util.encoding.json.JSONEncoder
import io.netty.handler.codec.http.HttpHeaders

import scala.collection.JavaConverters._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

object AuthTokenExtractor {
  final private val AUTH_HEADER_PREFIX = "Bearer "

  def parseTokenAndMaybeAuthorize(crmClient: CrmClient,
                                  headers: HttpHeaders,
                                  params: HttpRequestParameters,
                                  clientInfo: ClientInfo,
                                  nsStats: Option[NamespaceStats],
                                  project: Option[Project])
                                 (implicit context: ExecutionContext): Future[SecurityClaims] = {
    // An `auth` param is passed on as a JWT or secret without a permission check.
    val maybeAuth = Option(params.get(AUTH_PARAM))
    // Read before the match so every outcome carries the same label, or None when no header value
    // parses.
    val rulesetLabel = extractRulesetLabelHeader(headers)
    maybeAuth match {
      case Some(auth) =>
        // This value wins over any access token or override, which are then never looked up.
        Future.successful(SecurityClaims(Some(JwtOrSecret(auth)), rulesetLabel))
      case None =>
        (findAuthToken(params, headers),
          project,
          findAuthVariableOverride(params)) match {
          // No token means unauthenticated claims; a malformed override is ignored here, since
          // this case is matched first.
          case (None, _, _) =>
            // No auth.
            Future.successful(SecurityClaims(None, rulesetLabel))
          case (Some(_), _, Failure(f)) =>
            // There is an invalid auth_variable_override. Fail.
            Future.failed(f)
          // maybeAuthOverride is None when the parameter is absent; if the Future from
          // checkPermissions fails, map keeps that failure as the result.
          case (Some(token), maybeProject, Success(maybeAuthOverride)) =>
            GlobalStats.logRestGCloudAuth()
            crmClient.checkPermissions(nsStats,
              maybeProject,
              token,
              clientInfo,
              maybeAuthOverride)
              .map(gcloudToken => SecurityClaims(Some(gcloudToken), rulesetLabel))
        }
    }
  }

  /**
    * Parses the auth token from the query parameters or headers.
    *
    * Order of precedence: query parameter, then the Authorization header.
    */
  private def findAuthToken(params: HttpRequestParameters,
                            headers: HttpHeaders): Option[String] = {
    // Query parameter
    val queryParam: Option[String] = Option(params.get(ACCESS_TOKEN_PARAM))
    queryParam match {
      case Some(tokenInQuery) => Some(tokenInQuery)
      case None => extractAuthorizationHeader(headers)
    }
  }

  /**
   * Gives Success(None) when the parameter is absent, Success(Some(map)) when the JSON parses, and
   * the parser's Failure otherwise, which the caller turns into a failed Future.
   */
  private def findAuthVariableOverride(params: HttpRequestParameters): Try[Option[Map[String, Any]]] = {
    Option(params.get(AUTH_VARIABLE_OVERRIDE)) match {
      case None => Success(None)
      case Some(json) =>
        JSONEncoder.RAW.parse[Map[String, Any]](json).map(parsed => Some(parsed))
    }
  }

  /**
   * Only values starting with the case-sensitive "Bearer " prefix count, and the first such value
   * wins; e.g. "Bearer  abc " yields "abc" after the prefix is cut and the rest trimmed.
   */
  private def extractAuthorizationHeader(headers: HttpHeaders): Option[String] = {
    headers
      .getAll("Authorization")
      .asScala
      .find(_.startsWith(AUTH_HEADER_PREFIX))
      .map(_.substring(AUTH_HEADER_PREFIX.length()).trim)
  }

  /**
    * Parses the "X-Firebase-Ruleset-Label" header for use downstream in rules evaluation.
    */
  private def extractRulesetLabelHeader(headers: HttpHeaders): Option[RulesetLabel] = {
    // Takes the first header value that parses as a label.
    headers.getAll("X-Firebase-Ruleset-Label").asScala
      .flatMap((str) => {
        RulesetLabel.parse(str).asOption
      })
      .headOption
  }
}
