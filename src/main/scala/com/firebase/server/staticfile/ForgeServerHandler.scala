/*
 * Answers HTTP requests aimed at a namespace's static "forge" page. For a namespace served here, a
 * GET is redirected to an app-manager URL, and any other method gets 405 with a hint about the
 * REST API. A missing local namespace or an out-of-region namespace gets 404, a visible failure is
 * rendered as an error response, and a wrong-server result is proxied to the host named in it.
 * Every branch except the proxy ends the response with writeAndFinish on the pipelined writer.
 */
package com.firebase.server.staticfile

import com.firebase.core.namespace.cluster.Local
import com.firebase.server.http.HttpErrorEncoder
import com.firebase.server.rest.{ProxyProvider, billingHeaders}
import com.firebase.server.router.{NamespaceRequestHandler, PipelinedChannelWriter, ProxyAnyNonLocal}
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.core.NamespaceBundle
import com.firebase.core.namespace.{OutOfRegionNamespace, VisibleOperationFailure, WrongServerResult}
import com.firebase.util.collections.path.{Path, PathHelpers}
import io.netty.handler.codec.http.{HttpMethod, HttpResponseStatus}

import scala.concurrent.ExecutionContext

object ForgeServerHandler {
  private val CONTENT_TYPE: String = "text/html; charset=UTF-8"

  /**
   * Wraps the raw page bytes in a pipelined static-content handler served as UTF-8 HTML under the
   * name "forge", then builds the handler around it.
   */
  def apply(forgeBytes: Array[Byte],
            proxyProvider: ProxyProvider,
            appManagerUrlRoot: String): ForgeServerHandler = {
    val handler = new PipelinedStaticContentHandler(forgeBytes, CONTENT_TYPE, "forge")
    new ForgeServerHandler(handler, proxyProvider, appManagerUrlRoot)
  }
}

class ForgeServerHandler(contentHandler: PipelinedStaticContentHandler,
                         protected val proxyProvider: ProxyProvider,
                         appManagerUrlRoot: String) extends NamespaceRequestHandler with ProxyAnyNonLocal {

  override val statsName: String = "forge"
  override val releasable: Boolean = false

  private[this] def appManagerRedirectLocation(path: Path, projectId: String) =
    // The root, "/project/", the project id and "/database/data/" are joined as they are, then the
    // path string is added; for root R, project p1 and path string /a/b the result is
    // R/project/p1/database/data//a/b, and a root ending in "/" would give a double slash.
    appManagerUrlRoot + "/project/" + projectId + "/database/data/" + path.toPathString

  override def handleLocalRequest(msg: NamespaceRequest,
                                  local: Local,
                                  bundle: NamespaceBundle,
                                  writer: PipelinedChannelWriter)
                                 (implicit context: ExecutionContext): Unit = {
    val responder = msg.request.getMethod match {
      case HttpMethod.GET =>
        val location = bundle.project match {
          case Some(project) => appManagerRedirectLocation(msg.path, project.id)
          // Without a project there is no id for the URL, so the redirect goes to the bare root
          // and the request path is dropped.
          case None          => appManagerUrlRoot
        }
        // The bundle's billing headers travel with the redirect response.
        HttpErrorEncoder.renderRedirect(location, billingHeaders(bundle))
      // Every method but GET falls here, HEAD and POST included.
      case _ => HttpErrorEncoder.renderError(HttpResponseStatus.METHOD_NOT_ALLOWED,
        Some("append .json to your request URI to use the REST API."))
    }

    writer.writeAndFinish(responder)
  }

  override def handleMissingLocalNamespaceRequest(msg: NamespaceRequest,
                                                  local: Local,
                                                  writer: PipelinedChannelWriter)
                                                 (implicit context: ExecutionContext): Unit = {
    writer.writeAndFinish(HttpErrorEncoder.render404())
  }

  override def handleError(msg: NamespaceRequest, err: VisibleOperationFailure, writer: PipelinedChannelWriter)
                          (implicit context: ExecutionContext): Unit = {
    // The failure is rendered with the request's origin and no extra headers.
    writer.writeAndFinish(HttpErrorEncoder.renderError(err, msg.origin, Map.empty[String, String]))
  }

  /**
   * Like the non-local cases, a request for another server is proxied to it.
   */
  override def handleWrongServer(msg: NamespaceRequest, err: WrongServerResult, writer: PipelinedChannelWriter)
                                (implicit context: ExecutionContext): Unit = {
    proxyProvider.proxy(msg, writer, err.proxyHostname)
  }

  override def handleOutOfRegionRequest(r: NamespaceRequest,
                                        outOfRegionNamespace: OutOfRegionNamespace,
                                        writer: PipelinedChannelWriter)
                                       (implicit context: ExecutionContext): Unit = {
    // The namespace's error string is the body of the 404; nothing is proxied in this case.
    writer.writeAndFinish(HttpErrorEncoder.render404(Some(outOfRegionNamespace.errorString)))
  }
}
