/*
 * Adapts the server's channel handlers for the emulator. It passes an empty forge config and the
 * one CRM client for both client slots. The admin, debug and metastore routes all go to the
 * ordinary REST data handler, and the forge route always answers 400. The JSON inspection handler
 * gains "coverage" and "databases" routes. Requests are decoded by FakeFirebaseDecoder, with the
 * metastore STS client filling both token-service slots.
 */
package com.firebase.server.forge

import com.firebase.core.NamespaceBundle
import com.firebase.core.namespace.{GetRuleCoverageReport, NamespaceSystem}
import com.firebase.core.namespace.cluster.Local
import com.firebase.core.security.{CloudResourceManagerClient, SecureTokenServiceClient, TokenServiceClients}
import com.firebase.server.http.HttpErrorEncoder
import com.firebase.server.realtime.RealtimeClientManager
import com.firebase.server.rest.{HandlerResult, NamespaceRouteHandler, ProxyProvider, RequestData, RestDataHandler, RestFutureHelper, RestHandler, RestInspectHtmlHandler, RestInspectJsonHandler, RestSuccess}
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.server.router.{HttpRouterHandler, HttpRouterHandlers, PipelinedChannelWriter, ServerChannelHandlers}
import com.firebase.util.encoding.json.JSONEncoderRawString

import scala.concurrent.{ExecutionContext, Future}

class FakeServerChannelHandlers(
    nsSystem: NamespaceSystem,
    clientManager: RealtimeClientManager,
    proxyProvider: ProxyProvider,
    crmClient: CloudResourceManagerClient,
    forgeSuffixes: Set[String],
    metastoreSts: SecureTokenServiceClient,
    overloadModeMaxPendingTasks: Option[Long],
    validHostnames: Set[String])
  extends ServerChannelHandlers(
    nsSystem,
    clientManager,
    EmptyForgeConfig,
    proxyProvider,
    crmClient,
    crmClient,
    forgeSuffixes,
    metastoreSts,
    overloadModeMaxPendingTasks,
    validHostnames) {

  override protected val restHandlers: HttpRouterHandlers = new HttpRouterHandlers(
    nsSystem,
    clientManager,
    EmptyForgeConfig,
    proxyProvider,
    crmClient,
    crmClient,
    metastoreSts) {

    // These overrides are lazy so that the aliases resolve restDataHandler on first use, after the
    // parent is fully built.
    override lazy val nsAdminHandler: RestDataHandler = restDataHandler
    override lazy val nsDebugHandler: RestDataHandler = restDataHandler
    override lazy val metastoreCurrentStatsHandler: RestDataHandler = restDataHandler
    override lazy val metastorePropagationHandler: RestDataHandler = restDataHandler
    override lazy val metastoreWipeoutHandler: RestDataHandler = restDataHandler

    override val sslForgeHandler: RestHandler =
      new RestHandler {
        // The members are qualified with the outer instance because an unqualified name inside
        // this anonymous RestHandler would refer to its own overriding method and recurse.
        override def proxyProvider: ProxyProvider = FakeServerChannelHandlers.this.proxyProvider
        override def crmClient: CloudResourceManagerClient = FakeServerChannelHandlers.this.crmClient
        override def statsName: String = "fake_forge_handler"

        // Every local request on this route gets a 400 telling the user to append .json, and the
        // response is finished at once.
        override def handleLocalRequest(msg: NamespaceRequest, local: Local, bundle: NamespaceBundle, writer: PipelinedChannelWriter)(implicit context: ExecutionContext): Unit =
          writer.writeAndFinish(HttpErrorEncoder.render400(Some("Append .json to your URL to use the REST API.")))
      }

    override lazy val inspectionJsonHandler: RestInspectJsonHandler = new RestInspectJsonHandler(proxyProvider, crmClient) {
      private lazy val handleGetJsonRuleCoverage = new NamespaceRouteHandler {
        override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] =
          // The coverage report is requested through the namespace's queue, and its string form is
          // returned as raw JSON without re-encoding.
          msg.nsBundle.queue.send(msg.envelope(GetRuleCoverageReport)).toSuccess(report => RestSuccess(JSONEncoderRawString(report.toString)))
      }

      private lazy val handleGetNamespaces = new NamespaceRouteHandler {
        override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
          // Lists each namespace bundle currently held by nsSystem as an object with a "name"
          // field, for example [{"name": "foo"}].
          HandlerResult.resultToFutureResult(RestSuccess(nsSystem.getBundles.map {
            nsBundle => Map("name" -> nsBundle.namespace)
          }))
        }
      }

      override def routes: Seq[(String, NamespaceRouteHandler)] =
        // The two new routes are appended after the parent's routes, which are kept.
        super.routes :+
          "coverage" -> handleGetJsonRuleCoverage :+
          "databases" -> handleGetNamespaces
    }

    override val auxillaryNoPrefixHandlers: Map[String, RestInspectHtmlHandler] =
      // Only the JSON inspect path gets a prefix-free handler, and it serves the HTML inspection
      // view.
      Map(HttpRouterHandler.Constants.JSON_PATH_INSPECT -> new RestInspectHtmlHandler(proxyProvider, crmClient))
  }

  /**
   * The same metastore STS client is passed for both token-service clients.
   */
  override val fbDecoder: FakeFirebaseDecoder = new FakeFirebaseDecoder(
    nsSystem,
    forgeSuffixes,
    validHostnames,
    crmClient,
    TokenServiceClients(metastoreSts, metastoreSts))
}
