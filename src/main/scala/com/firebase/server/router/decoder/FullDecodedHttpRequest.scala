/*
 * Joins the result of decoding a request's head with the aggregated Netty FullHttpRequest. A
 * successful decode becomes a FullValidRequest carrying path, suffix and parameters, and a failed
 * decode becomes a FullBadRequest carrying its RestError. Both case classes extend the namespace
 * and management pipeline traits, so either pipeline can take either outcome. The origin is read
 * from the full request through HttpRequestExtentions.
 */
package com.firebase.server.router.decoder

import com.firebase.core.util.ClientInfo
import com.firebase.server.http.HttpRequestParameters
import com.firebase.server.rest.{HttpRequestExtentions, RestError}
import com.firebase.util.collections.path.Path
import io.netty.handler.codec.http.FullHttpRequest

object FullDecodedHttpRequest {

  def apply(req: DecodedHttpRequestSuccess, fullReq: FullHttpRequest): FullDecodedHttpRequest = {
    // Path, suffix, params, keepAlive and clientInfo are copied from the decoded head, while the
    // request itself, with its body, comes from fullReq.
    FullValidRequest(req.path, req.suffix, req.params, fullReq, req.keepAlive, req.clientInfo)
  }

}

sealed trait FullDecodedHttpRequest {

  def request: FullHttpRequest
  def keepAlive: Boolean
  def clientInfo: ClientInfo

  def label: String
  def isPrettyPrint: Boolean
  def params: HttpRequestParameters

  def origin: Option[String] = HttpRequestExtentions(request).origin

}

sealed trait ManagementPipelineRequest extends FullDecodedHttpRequest {
  override def label = "Management Request"
}

case class FullValidRequest(path: Path,
                            suffix: NonNamespaceSuffix,
                            params: HttpRequestParameters,
                            request: FullHttpRequest,
                            keepAlive: Boolean,
                            clientInfo: ClientInfo)
    extends NamespacePipelineRequest
    with ManagementPipelineRequest {

  override def toString =
    s"[FullValidRequest path=$path suffix=$suffix params=$params request=$request " +
    s"remoteAddress=${clientInfo.remoteAddress} userAgent=${clientInfo.userAgent}]"

  /**
   * Valid requests always report pretty printing, whereas bad requests follow their renderJSON
   * flag.
   */
  override def isPrettyPrint = true

}

object FullBadRequest {

  def apply(req: DecodedHttpRequestFailure, fullReq: FullHttpRequest): FullBadRequest = {
    FullBadRequest(fullReq, req.keepAlive, req.clientInfo, req.error, req.renderJSON)
  }

}

case class FullBadRequest(request: FullHttpRequest,
                          keepAlive: Boolean,
                          clientInfo: ClientInfo,
                          error: RestError,
                          renderJSON: Boolean)
    extends NamespacePipelineRequest
    with ManagementPipelineRequest {

  /**
   * A failed decode yields no parameters, so an empty set fills the trait's member.
   */
  override val params = new HttpRequestParameters()

  override def isPrettyPrint = renderJSON
}
