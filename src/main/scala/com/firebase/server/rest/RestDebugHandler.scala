/*
 * Serves the ".debug" REST routes for superusers. GET either reports each namespace bundle's total
 * concurrents or forwards a Debug envelope to the request's namespace queue, and PUT dispatches
 * maintenance commands chosen by the sub-path. Most handlers wrap a command in a
 * SuperUserEnvelope, send it on the request bundle's queue, and turn the future reply into a REST
 * result through RestFutureHelper. Both entry points check isSuperUser before any routing. Payload
 * parsing failures end the request as an InvalidPath or BadRequest error before anything is sent.
 */
package com.firebase.server.rest

import com.firebase.core.namespace._
import com.firebase.core.namespace.profiler._
import com.firebase.core.security.CloudResourceManagerClient
import com.firebase.server.rest.HandlerResult._
import com.firebase.server.rest.RestError._
import com.firebase.server.router.HttpRouterHandler.Constants._
import com.firebase.util.collections.path.{Path, PathHelpers}
import com.firebase.util.result.{Result => FResult}

import scala.concurrent.{ExecutionContext, Future}

final class RestDebugHandler(private val nsSystem: NamespaceSystem, override protected val proxyProvider: ProxyProvider,
                             override protected val crmClient: CloudResourceManagerClient) extends RestHandler {
  override val statsName: String = "debug"
  override val billable = false

  private[this] val handleGetNamespaces = new NamespaceRouteHandler {
    override def handle(r: RequestData)(implicit context: ExecutionContext): Future[RestSuccess] = {
      // Reads every bundle in nsSystem, not just the request's namespace, keyed by logName; if two
      // bundles share a logName, toMap keeps only one of them.
      val concurrentsCount = nsSystem.getBundles.map(bundle => bundle.ns.logName -> bundle.stats.totalConcurrents).toMap
      resultToFutureResult(RestSuccess(concurrentsCount))
    }
  }

  private[this] val handleGetDebug = new NamespaceRouteHandler {
    override def handle(r: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
      // Repeated query parameters are collapsed to one entry per key before being passed along as
      // debug options.
      val options = r.params.toMapIgnoringDuplicates
      val env = SuperUserEnvelope(Debug(debugOperation(r), options))
      RestFutureHelper(r.nsBundle.queue.send(env)).toSuccessData
    }
  }

  /**
   * Only "namespaces" has its own handler; any other path under ".debug" falls back to
   * handleGetDebug, which takes its operation name from debugOperation.
   */
  private[this] val getHandlers = RestRouter[RequestData, HandlerResult](
    ".debug",
    "namespaces" -> handleGetNamespaces
  ).withFallback(handleGetDebug)

  private[this] val handleRewrite = new NamespaceRouteHandler {
      override def handle(r: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
        Path(r.payload).orError(InvalidPath).map { path =>
          RestFutureHelper(r.nsBundle.queue.send(SuperUserEnvelope(Rewrite(List(path))))).toSuccessOk
        }
      }
    }

  private[this] val handleRepairLayoutCorruption = new NamespaceRouteHandler {
    override def handle(r: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
      // A missing "merge" parameter defaults to false when the RepairCorruption command is built.
      for {
        path <- Path(r.payload).orError(InvalidPath)
        merge <- r.readBooleanParam("merge")
        // The payload must equal the parsed path's absolute string exactly, so a path written in
        // any other form is refused, and the message shows the expected form.
        _ <- FResult.errorIf(r.payload != PathHelpers(path).toAbsolutePathString)(InvalidPath.withMessage(s"improperly formatted path, expected '${PathHelpers(path).toAbsolutePathString}'"))
      } yield RestFutureHelper(r.nsBundle.queue.send(SuperUserEnvelope(RepairCorruption(path, merge.getOrElse(false))))).toSuccessOk
    }
  }

  private[this] val handleRewriteBatch = new NamespaceRouteHandler {
    override def handle(r: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
      for {
        // Splits the payload on newlines and skips blank lines; each remaining line must parse as
        // a Path.
        paths <- r.readPayload(_.split('\n').view.filter(_.length > 0).map(Path(_).get).toList).orError(InvalidPath)
        // Refuses an empty batch, such as a payload of only "\n\n", and any line that parsed to
        // the empty path Nil.
        _ <- FResult.errorIf(paths.isEmpty || paths.contains(Nil))(InvalidPath)
      } yield RestFutureHelper(r.nsBundle.queue.send(SuperUserEnvelope(Rewrite(paths)))).toSuccessOk
    }
  }

  private[this] val handleDropIfEmpty = new NamespaceRouteHandler {
      override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
        RestFutureHelper(msg.nsBundle.queue.send(SuperUserEnvelope(DropIfEmpty))).toSuccessOk
      }
    }

  private[this] val handleClearProfiler = new NamespaceRouteHandler {
      override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
        // Unlike the other PUT handlers, this one calls the bundle's profiler directly instead of
        // sending through the queue.
        RestFutureHelper(msg.nsBundle.profiler(RemoveAllListeners)).toSuccessOk
      }
    }

  private[this] val handleDropCache = new NamespaceRouteHandler {
      override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
        RestFutureHelper(msg.nsBundle.queue.send(SuperUserEnvelope(DropCache))).toSuccessOk
      }
    }

  private[this] val handleSetCachesEnabled = new NamespaceRouteHandler {
      override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
        for {
          // String.toBoolean accepts "true" or "false" in any letter case and throws on anything
          // else, which orError turns into BadRequest.
          cachesEnabled <- msg.readPayload(_.toBoolean)
                                       .orError(BadRequest.withMessage("Expected boolean string payload \"true\" or \"false\""))
        } yield RestFutureHelper(msg.nsBundle.queue.send(SuperUserEnvelope(SetCachesEnabled(cachesEnabled)))).toSuccessOk
      }
    }

  private[this] val handleClearBlacklist = new NamespaceRouteHandler {
      override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
        RestFutureHelper(msg.nsBundle.queue.send(SuperUserEnvelope(ClearBlacklist))).toSuccessOk
      }
    }

  /**
   * The key after ".debug" selects the handler. There is no fallback, so unknown sub-paths are
   * left to RestRouter.
   */
  private[this] val putHandlers = RestRouter[RequestData, HandlerResult](
    ".debug",
    "dropIfEmpty"            -> handleDropIfEmpty,
    "clearCache"             -> handleDropCache,
    "setCachesEnabled"       -> handleSetCachesEnabled,
    "clearProfiler"          -> handleClearProfiler,
    "clearBlacklist"         -> handleClearBlacklist,
    "repairLayoutCorruption" -> handleRepairLayoutCorruption,
    "rewriteBatch"           -> handleRewriteBatch,
    "rewrite"                -> handleRewrite
  )

  /**
   * Non-superusers get AccessDenied without any route being looked up.
   */
  override def handleGet(r: RequestData)(implicit context: ExecutionContext) = {
    if (r.isSuperUser) {
      getHandlers.route(r, r.path)
    } else {
      HandlerResult.resultToFutureResult(AccessDenied)
    }
  }

  /**
   * For a path of exactly JSON_PATH_DEBUG followed by one key, e.g. List(JSON_PATH_DEBUG,
   * "stats"), this returns "stats". Any other shape yields an empty operation name.
   */
  private[this] def debugOperation(r: RequestData): String = {
    r.path match {
      case List(JSON_PATH_DEBUG, subKey) => subKey
      case _                             => ""
    }
  }

  /**
   * PUT applies the same superuser gate as GET before dispatching to putHandlers.
   */
  override def handlePut(r: RequestData)(implicit context: ExecutionContext) = {
    if (r.isSuperUser) {
      putHandlers.route(r, r.path)
    } else {
      HandlerResult.resultToFutureResult(AccessDenied)
    }
  }
}
