/*
 * Serves the ".inspect" REST path. Each route handler branches on whether the request carries an
 * auth token, and requests without one get an access-denied error. The single "concurrents" route
 * sends a GetConcurrentsList admin envelope with the caller's claims to the namespace bundle's
 * queue and turns the reply into success data.
 */
package com.firebase.server.rest

import com.firebase.core.namespace._
import com.firebase.core.security.{ CloudResourceManagerClient, SecurityClaims }
import scala.concurrent.{ ExecutionContext, Future }

object RestInspectJsonHandler {
  abstract class AuthenticatedRouteHandler extends NamespaceRouteHandler {
    def handleAuthenticated(msg: RequestData, claims: SecurityClaims)(implicit context: ExecutionContext): Future[HandlerResult]

    def handleUnauthenticated(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] =
      RestError.AccessDenied

    /**
     * Final, so subclasses cannot bypass the token check. Only the presence of authToken is
     * tested, and the whole claims object is passed on.
     */
    override final def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] =
      msg.claims.authToken match {
        case Some(_) => handleAuthenticated(msg, msg.claims)
        case None    => handleUnauthenticated(msg)
      }
  }
}
class RestInspectJsonHandler(protected override val proxyProvider: ProxyProvider, protected override val crmClient: CloudResourceManagerClient) extends RestInspectHandler {
  import RestInspectJsonHandler._

  protected val handleGetConcurrents = new AuthenticatedRouteHandler {
    override def handleAuthenticated(msg: RequestData, claims: SecurityClaims)(implicit context: ExecutionContext) : Future[HandlerResult] = {
      msg.nsBundle.queue.send(AdminEnvelope(claims, GetConcurrentsList)) toSuccessData
    }
  }

  def routes : Seq[(String, NamespaceRouteHandler)]  = Seq(
    "concurrents" -> handleGetConcurrents
  )

  override val getHandlers = RestRouter[RequestData, HandlerResult](".inspect", routes: _*)
}
