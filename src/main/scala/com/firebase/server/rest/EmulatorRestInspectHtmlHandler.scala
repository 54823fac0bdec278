package com.firebase.server.rest

import com.firebase.core.namespace.GetRuleCoverageReport
import com.firebase.core.security.CloudResourceManagerClient
import com.firebase.util.misc.ResourceLoader
import io.netty.handler.codec.http.HttpResponseStatus

import scala.concurrent.{ExecutionContext, Future}

/**
 * Handler that serves HTML representations of the data for human consumption.
 */
final class EmulatorRestInspectHtmlHandler(override protected val proxyProvider: ProxyProvider,
                                           override protected val crmClient: CloudResourceManagerClient) extends RestHandler {

  override def statsName: String = "inspect_html"

  /**
   * Return a prettified HTML version of the rule coverage report.
   */
  private[this] val handleGetHtmlRuleCoverage = new NamespaceRouteHandler {

    private val CONTENT_TYPE = "text/html; charset=UTF-8"

    override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
      RestFutureHelper(msg.nsBundle.queue.send(msg.envelope(GetRuleCoverageReport))(context))
        .toSuccess({
          // Handle plaintext separately so we can inject the result into the HTML view.
          case (str: String) => RestSuccess(
            status = HttpResponseStatus.OK,
            data = new RawResponse(RuleCoverageLoader.loadFromTemplate(str)),
            headers = Map(
              "Allow" -> "OPTIONS,GET",
              "Access-Control-Allow-Methods" -> "OPTIONS,GET",
              "Access-Control-Allow-Origin" -> "*",
              "Content-Type" -> CONTENT_TYPE
            )
          )
          // A reply that is not a String cannot be injected into the template, so it becomes 400
          // Bad Request.
          case _ => RestError.BadRequest
        })(context)
    }
  }

  override def handleGet(request: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] =
    getHandlers.route(request, request.path)

  /**
   * Paths are resolved under the .inspect prefix, and coverage is the only HTML route registered
   * here.
   */
  private val getHandlers = RestRouter[RequestData, HandlerResult](".inspect",
    "coverage" -> handleGetHtmlRuleCoverage
  )
}

/**
 * Utility for loading rule coverage report HTML from resources and injecting any required data.
 */
private object RuleCoverageLoader {
  // Placeholder token in the template that is replaced with the report data.
  private val JSON_DATA: String = "$JSON_DATA$"

  /**
   * The template is read once on first use and then reused for every request. The finally block
   * closes the stream even if reading throws.
   */
  lazy val ruleCoverageFile: Array[Byte] = {
    val stream = getClass.getResourceAsStream("/rulecoverage.html")
    try ResourceLoader.loadAsBytes(stream) finally stream.close()
  }

  def loadFromTemplate(reportData: String): Array[Byte] = {
    // The report string takes the place of the $JSON_DATA$ token in the template bytes.
    ResourceLoader.replaceBytes(ruleCoverageFile, Map(JSON_DATA -> reportData))
  }
}
