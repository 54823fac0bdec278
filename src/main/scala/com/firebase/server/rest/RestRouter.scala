/*
 * Dispatches a request by one path segment. A SegmentMatcher splits off the segment and the
 * leftover path, the segment is looked up in a name-to-handler map, and the handler runs only if
 * nothing is left over or it allows deeper paths. Each miss yields RestError.NotFound. A matcher
 * either takes the segment at a fixed index, or requires a fixed first segment and routes on the
 * next one. withFallback replaces the map with one that supplies a default handler for unknown
 * segments.
 */
package com.firebase.server.rest

import com.firebase.server.router.decoder.ManagementRequest

import com.firebase.util.collections.path.Path
import com.firebase.util.collections.DefaultingMap
import com.firebase.util.result._

import scala.concurrent.{ExecutionContext, Future}

trait RestRouteHandler[In, Out >: RestError] {
  def handle(msg: In)(implicit context: ExecutionContext): Future[Out]
  /**
   * With the default false, a handler matches only when its segment is the last one in the path.
   */
  def allowDeeperPath: Boolean = false
}

trait ManagementRouteHandler extends RestRouteHandler[ManagementRequest, RestHttpResult]

trait NamespaceRouteHandler extends RestRouteHandler[RequestData, HandlerResult]

object RestRouter {
  // Splits a path into the segment to route on and the remaining path.
  type SegmentMatcher = Path => Result[RestError, (String, Path)]

  private def segmentMatcher(i: Int): SegmentMatcher = {
    // Example: index 1 on a/b/c gives (b, c), while index 3 gives NotFound.
    path: Path => path.drop(i) match {
      case Nil => Error(RestError.NotFound)
      case head :: tail => Value(head, tail)
    }
  }

  private def segmentMatcher(toMatch: String): SegmentMatcher = {
    val nextMatcher = segmentMatcher(0)
    // Example: .settings on .settings/functionTriggers gives (functionTriggers, empty), but
    // other/functionTriggers or a bare .settings gives NotFound.
    path: Path => path match {
      case segment :: tail if toMatch == segment => nextMatcher(tail)
      case _ => Error(RestError.NotFound)
    }
  }

  def apply[In, Out >: RestError](routeSegment: Int, routes: (String, RestRouteHandler[In, Out])*): RestRouter[In, Out] = {
    new RestRouter(segmentMatcher(routeSegment), Map(routes:_*))
  }

  def apply[In, Out >: RestError](matchAndRouteNextSegment: String, routes: (String, RestRouteHandler[In, Out])*): RestRouter[In, Out] = {
    new RestRouter[In, Out](segmentMatcher(matchAndRouteNextSegment), Map(routes:_*))
  }
}

class RestRouter[In, Out >: RestError](private[this] val segmentMatcher: RestRouter.SegmentMatcher,
                                       private[this] val routes: Map[String, RestRouteHandler[In, Out]]) {
  def withFallback(fallbackHandler: RestRouteHandler[In, Out]): RestRouter[In, Out] = {
    val newMap: Map[String, RestRouteHandler[In, Out]] = new DefaultingMap[String, RestRouteHandler[In, Out]](routes, _ => fallbackHandler)
    new RestRouter(segmentMatcher, newMap)
  }

  def route(msg: In, path: Path)(implicit context: ExecutionContext): Future[Out] = {
    for {
      segmentAndRemainder <- segmentMatcher(path)
      (segment, remainder) = segmentAndRemainder
      handler <- routes.get(segment).orError(RestError.NotFound)
      future <- runHandler(handler, msg, remainder)
    } yield future
  }

  private[this] def runHandler(handler: RestRouteHandler[In, Out], msg: In, pathRemainder: Path)
                              (implicit context: ExecutionContext): Result[RestError, Future[Out]] = {
    // Example: with .settings/functionTriggers/x the remainder is x, so a handler without
    // allowDeeperPath gives NotFound.
    if (pathRemainder.isEmpty || handler.allowDeeperPath) {
      Value(handler.handle(msg))
    } else {
      Error(RestError.NotFound)
    }
  }
}
