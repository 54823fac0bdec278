package com.firebase.server.router.decoder

import com.firebase.core.namespace.cluster.RequestOwnershipState
import com.firebase.core.util.ClientInfo
import com.firebase.server.http.HttpRequestParameters
import com.firebase.server.rest.RestError
import com.firebase.util.collections.path.Path

object DecodedHttpRequest {

  /**
    * The name of the superuser key parameter.
    */
  val SUPERUSER_KEY_PARAM_NAME = "key"
}

/**
 * Sealed, so every case is declared in this file and the compiler can check matches for
 * exhaustiveness; a new case must be added here and handled wherever requests are matched.
 */
sealed trait DecodedHttpRequest {

  /**
    * Whether the connection should remain alive.
    */
  def keepAlive: Boolean

  /**
   * Every case carries this, failures included, so it is available whatever the decoding outcome.
   */
  def clientInfo: ClientInfo
}

/**
  * A fully decoded HTTP request that is associated with a particular namespace.
  */
case class DecodedNamespaceRequest(
  namespace: String,
  path: Path,
  suffix: NamespaceSuffix,
  params: HttpRequestParameters,
  keepAlive: Boolean,
  ownership: RequestOwnershipState,
  clientInfo: ClientInfo) extends DecodedHttpRequest

/**
  * A fully decoded HTTP request.
  */
case class DecodedHttpRequestSuccess(
  path: Path,
  suffix: NonNamespaceSuffix,
  params: HttpRequestParameters,
  keepAlive: Boolean,
  clientInfo: ClientInfo) extends DecodedHttpRequest

/**
  * An HTTP request that failed to be fully decoded.
  */
case class DecodedHttpRequestFailure(
  keepAlive: Boolean,
  clientInfo: ClientInfo,
  error: RestError,
  renderJSON: Boolean) extends DecodedHttpRequest
