package com.firebase.server.rest

import com.firebase.core.namespace.{GetRuleCoverageReport, NamespaceSystem}
import com.firebase.core.security.CloudResourceManagerClient

import scala.concurrent.{ExecutionContext, Future}

object EmulatorRestInspectHandler {

  /**
   * Builds a RestInspectHandler with the emulator-specific routes added to the common ones.
   *
   * @return RestInspectHandler serving the common and the emulator routes.
   */
  def apply(nsSystem: NamespaceSystem, pp: ProxyProvider, crm: CloudResourceManagerClient): RestInspectHandler = {

    /**
     * Return rule coverage report of namespace
     */
    val handleGetJsonRuleCoverage = new NamespaceRouteHandler {
      override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
        // The report is requested through this namespace's own queue, so it covers only the
        // addressed namespace.
        RestFutureHelper(msg.nsBundle.queue.send(msg.envelope(GetRuleCoverageReport))(context)).toSuccessData(context)
      }
    }

    /**
     * Return list of existing namespaces.
     */
    val handleGetNamespaces = new NamespaceRouteHandler {
      // Reads the bundles straight from nsSystem instead of messaging a namespace queue, so every
      // namespace is listed.
      override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
        // Note: this returns all namespaces, not namespaces in a subtree.
        HandlerResult.resultToFutureResult(
          RestSuccess(nsSystem.getBundles.map { bundle => Map("name" -> bundle.namespace) })
        )
      }
    }

    // Emulator routes are appended after the common routes, and both sets are keyed by path
    // segment.
    val routes = RestInspectHandler.getRoutes ++
      Seq(
        "coverage" -> handleGetJsonRuleCoverage,
        "databases" -> handleGetNamespaces
      )

    new RestInspectHandler(routes) {
      override protected val proxyProvider: ProxyProvider = pp
      override protected val crmClient: CloudResourceManagerClient = crm
    }
  }
}
