/*
 * Serves the HTML rule-coverage page under the .inspect route. The handler sends
 * GetRuleCoverageReport to the namespace's queue, fills RuleCoverageLoader's template with the
 * returned string and replies with the result as UTF-8 HTML.
 */
package com.firebase.server.rest

import com.firebase.core.namespace._
import com.firebase.core.security.CloudResourceManagerClient
import io.netty.handler.codec.http.HttpResponseStatus

import scala.concurrent.{ExecutionContext, Future}

class RestInspectHtmlHandler(override protected val proxyProvider: ProxyProvider,
                             override protected val crmClient: CloudResourceManagerClient) extends RestInspectHandler {
    private[this] val handleGetHtmlRuleCoverage: NamespaceRouteHandler = new NamespaceRouteHandler {
        private val CONTENT_TYPE = "text/html; charset=UTF-8"

        override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
            // Only a successful reply that carries a String is rendered. Any other outcome,
            // including a success holding a non-String value, becomes BadRequest. The headers
            // allow OPTIONS and GET from any origin.
            msg.nsBundle.queue.send(msg.envelope(GetRuleCoverageReport)).map {
                case OperationSuccess(result: String) => RestSuccess(
                    HttpResponseStatus.OK,
                    new RawResponse(RuleCoverageLoader.loadFromTemplate(result)),
                    Map(
                        "Allow" -> "OPTIONS,GET",
                        "Access-Control-Allow-Methods" -> "OPTIONS,GET",
                        "Access-Control-Allow-Origin" -> "*",
                        "Content-Type" -> CONTENT_TYPE
                    ))
                case _ => RestError.BadRequest
            }
        }
    }

    override val getHandlers: RestRouter[RequestData, HandlerResult] =
        // Maps the "coverage" path under ".inspect" to the handler above.
        RestRouter(".inspect", "coverage" -> handleGetHtmlRuleCoverage)
}
