/*
 * Builds the emulator's settings handler, which takes POSTs whose second path segment is
 * functionTriggers and passes every other POST to the inherited handler. The taken route parses
 * the payload as a string map, turns it into a trigger definition, requires credentials, and wraps
 * the change in an admin envelope. Eventarc triggers are also saved to the emulator metadata
 * defaults and sent to every namespace bundle; all other triggers go only to the request's own
 * bundle.
 */
package com.firebase.server.rest

import com.firebase.core.namespace.{AdminEnvelope, EmulatorUpsertTriggers}
import com.firebase.util.triggers.TriggerDefinition
import com.firebase.core.namespace.NamespaceSystem
import com.firebase.core.security.CloudResourceManagerClient
import com.firebase.util.encoding.json.JSONEncoder

import scala.concurrent.{ExecutionContext, Future}

object EmulatorRestSettingsHandler {
  val ERROR_MALFORMED_PAYLOAD = "Unable to parse trigger definition from payload. Expected a JSON " +
    "object with fields 'name', 'path', 'event', 'topic', and (optionally) 'filter'."

  def apply(nsSystem: NamespaceSystem, proxyProvider: ProxyProvider, crmClient: CloudResourceManagerClient): RestSettingsHandler = {
    // The cast requires the emulator metadata backend to be configured; with any other backend,
    // apply throws a ClassCastException.
    val emulatorMetastore = nsSystem.persistenceConfig.metadataPersistence
      .asInstanceOf[com.firebase.core.persistence.backend.dummy.EmulatorMetadataPersistence]
    val handlePostFunctionTriggers: NamespaceRouteHandler = new NamespaceRouteHandler {
      import com.firebase.util.result._
      import scala.concurrent.ExecutionContext

      override def handle(msg: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] = {
        for {
          // A parse failure becomes a 400 carrying the fixed message instead of the parser's own
          // error, and the comprehension stops at the first failed step.
          triggerData <- JSONEncoder.RAW.parse[Map[String, String]](msg.payload).asResult.errorMap(_ => {
            RestError.BadRequest.withMessage(EmulatorRestSettingsHandler.ERROR_MALFORMED_PAYLOAD)
          })
          change <- TriggerDefinition.fromMap(triggerData).errorMap(reason => RestError.BadRequest.withMessage(reason))
          // Credentials are checked after parsing, so an unauthenticated request with a malformed
          // body gets BadRequest, not AccessDenied.
          _ <- msg.creds.nonEmpty.orError(RestError.AccessDenied)
        } yield {
          val env = AdminEnvelope(msg.claims, EmulatorUpsertTriggers(change))
          if (change.eventType.eventarc) {
            // The trigger is written to the defaults as well as sent to the bundles that exist
            // now.
            emulatorMetastore.upsertTriggersInDefaults(change)
            // Send the message to every namespace and report the first result that isn't the default success.
            Future.traverse(nsSystem.getBundles)(b => b.queue.send(env))
              .map(_.find(x => x != com.firebase.core.namespace.OperationResult.DEFAULT_SUCCESS)
                .getOrElse(com.firebase.core.namespace.OperationResult.DEFAULT_SUCCESS))
              .toSuccessOk
          } else {
            msg.nsBundle.queue.send(env).toSuccessOk
          }
        }
      }
    }

    // functionTriggers POSTs take the emulator route; the other POST routes stay as they are.
    val routes = RestRouter[RequestData, HandlerResult](".settings", "functionTriggers" -> handlePostFunctionTriggers)
    new RestSettingsHandler(proxyProvider, crmClient) {
      override def handlePost(r: RequestData)(implicit context: ExecutionContext): Future[HandlerResult] =
        // lift(1) is None for paths shorter than two segments, so those fall through to super; the
        // router then requires segment 0 to be .settings and routes on segment 1.
        if (r.path.lift(1).contains("functionTriggers")) routes.route(r, r.path) else super.handlePost(r)
    }
  }
}
