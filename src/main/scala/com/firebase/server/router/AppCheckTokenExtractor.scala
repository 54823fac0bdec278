package com.firebase.server.router

import com.firebase.core.security.JsonWebToken
import com.firebase.core.security.JwkSet
import com.firebase.server.http.HttpRequestParameters
import com.firebase.util.logging.Logging

import io.netty.handler.codec.http.HttpHeaders

import scala.collection.JavaConverters._
object AppCheckTokenExtractor extends Logging {
  private final val APPCHECK_HEADER = "X-Firebase-AppCheck"

  /**
    * Query params we should search for the App Check token.
    */
  private val APPCHECK_PARAMS = Set("appcheck_token", "ac");

  /**
   * Returns None only when no token is found. Any token that is found goes to
   * parseAndValidateAppcheckToken with the given keys.
   */
  def findAndParseToken(publicKeys: JwkSet,
                        headers: HttpHeaders,
                        params: HttpRequestParameters)
  : Option[JsonWebToken.AppcheckParsingResult] = {
      val suppliedToken = findAppCheckToken(headers, params)
      suppliedToken.map(
        JsonWebToken.parseAndValidateAppcheckToken(_, publicKeys)
      )
  }

  /**
    * Finds the App Check token in the query parameters or headers.
    *
    * Order of precedence: query parameters, then the X-Firebase-AppCheck header.
    */
  private def findAppCheckToken(headers: HttpHeaders,
                             params: HttpRequestParameters): Option[String] = {
    // Query parameter
    val queryParam = APPCHECK_PARAMS.iterator.flatMap(p => Option(params.get(p))).buffered.headOption
    // A query token wins even when the header is also set. Only the first header value is ever
    // considered.
    queryParam match {
      case Some(tokenInQuery) => Some(tokenInQuery)
      case None =>
        // Header
        headers.getAll(APPCHECK_HEADER).asScala.headOption
    }
  }
}
