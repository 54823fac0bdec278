/*
 * Models the results of decoding an HTTP request as a sealed family: a management request, a
 * request inside a namespace, one outside any namespace, or a bad request carrying a RestError.
 * Each variant is built from decoded fields first. The Netty FullHttpRequest is attached
 * afterwards through addFullReq, so request, metadata and origin depend on that call having run.
 */
package com.firebase.server.router.decoder

import com.firebase.core.namespace.RestMetadata
import com.firebase.core.namespace.cluster.RequestOwnershipState
import com.firebase.core.util.ClientInfo
import com.firebase.server.http.HttpRequestParameters
import com.firebase.server.rest.HttpRequestExtentions
import com.firebase.server.rest.RestError
import com.firebase.server.rest.RestHandler.{FORMAT_EXPORT, FORMAT_PARAM, FORMAT_STRICT, PRINT_PARAM, PRINT_PRETTY}
import com.firebase.util.collections.path.Path
import io.netty.handler.codec.http._

object DecodedRequest {

  /**
   * Attaches the raw request once; a second call fails the require with IllegalArgumentException.
   * Returns the same instance so it can wrap a constructor call.
   */
  def addFullReq[T <: DecodedRequest](fulReq: FullHttpRequest, req: T): T = {
    require(req._request == null, "request was already provided")
    req._request = fulReq
    req
  }

}

sealed trait DecodedRequest {
  def keepAlive: Boolean
  def isPrettyPrint: Boolean
  def params: HttpRequestParameters

  // Attached once after decoding, see DecodedRequest.addFullReq
  private[decoder] var _request: FullHttpRequest = _
  final def request                              = _request

  /**
   * Built fresh on each call. It dereferences the attached request directly, so it throws
   * NullPointerException before addFullReq.
   */
  final def metadata = new RestMetadata(_request.getUri(), _request.getMethod().name())
  final def origin   = request.origin
}

case class ManagementRequest(params: HttpRequestParameters,
                             keepAlive: Boolean,
                             clientInfo: ClientInfo,
                             path: Path) extends DecodedRequest {

  override def isPrettyPrint: Boolean = true
}

sealed trait NamespacePipelineRequest extends DecodedRequest

case class NamespaceRequest(namespace: String,
                            path: Path,
                            suffix: NamespaceSuffix,
                            params: HttpRequestParameters,
                            keepAlive: Boolean,
                            ownership: RequestOwnershipState,
                            clientInfo: ClientInfo) extends NamespacePipelineRequest {

  /**
   * Option wraps a lookup that may return null, so a missing print parameter gives false. Export
   * and strict read the same format parameter, so at most one of them is true.
   */
  def isPrettyPrint = Option(params.get(PRINT_PARAM)).contains(PRINT_PRETTY)
  def isExportRequest = Option(params.get(FORMAT_PARAM)).contains(FORMAT_EXPORT)
  def isStrictFormatRequest = Option(params.get(FORMAT_PARAM)).contains(FORMAT_STRICT)

  override def toString() = s"[NamespaceRequest namespace=$namespace path=$path suffix=$suffix params=$params request=${request} ownership=${ownership} remoteAddress=${clientInfo.remoteAddress} userAgent=${clientInfo.userAgent}]"
}

case class NonNamespaceRequest(path: Path,
                               suffix: NonNamespaceSuffix,
                               params: HttpRequestParameters,
                               keepAlive: Boolean,
                               clientInfo: ClientInfo) extends NamespacePipelineRequest {

  override def toString() = s"[FullValidRequest path=$path suffix=$suffix params=$params request=${request} remoteAddress=${clientInfo.remoteAddress} userAgent=${clientInfo.userAgent}]"
  override def isPrettyPrint = true
}

case class BadRequest(keepAlive: Boolean,
                      clientInfo: ClientInfo,
                      error: RestError,
                      renderJSON: Boolean) extends NamespacePipelineRequest {

  /**
   * Only errors rendered as JSON are pretty printed.
   */
  override def isPrettyPrint: Boolean = renderJSON
  /**
   * Bad requests carry no decoded parameters, so a newly constructed parameter set fills the
   * field.
   */
  override val params: HttpRequestParameters = new HttpRequestParameters()
}
