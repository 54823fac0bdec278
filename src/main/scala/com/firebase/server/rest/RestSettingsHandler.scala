/*
 * Serves the REST and streaming endpoints under a namespace's ".settings" path. GET reads the
 * namespace metadata: the admin view when the claims carry an auth token, the public view
 * otherwise, and optionally narrowed to one key. PUT turns a single setting named by the second
 * path segment into an admin message through parseSettingsRequest and sends it on the namespace
 * queue. POST and DELETE dispatch by the second segment through small routers to per-feature
 * handlers. Every write sends an AdminEnvelope and is refused with AccessDenied when no auth token
 * is present.
 */
package com.firebase.server.rest

import scala.concurrent.{ExecutionContext, Future}

import com.firebase.core.NamespaceBundle
import com.firebase.core.metadata.{ByLabel, MetadataFields, NamespaceMetadataMap, RulesetLabel, WriteSizeLimit}
import com.firebase.core.namespace._
import com.firebase.core.security.{CloudResourceManagerClient, SecurityClaims}
import com.firebase.server.realtime.OperationsStreamHandler
import com.firebase.server.router.PipelinedChannelWriter
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.util.encoding.json.{JSONEncoder, JSONEncoderRawString}
import com.firebase.util.result.{BooleanConversion, Error, OptionConversion, Result, TryConversion, Value}
import com.firebase.util.triggers.TriggerDefinition
import io.netty.handler.codec.http.HttpMethod
import com.firebase.server.rest.RestSettingsHandler._
import com.firebase.util.misc.StringHelpers

object RestSettingsHandler {
  /**
   * Allowed names for the default write size: every WriteSizeLimit except Tiny, each rendered as
   * JSON so it shows up quoted. The list is used only to build the error text below.
   */
  private final val VALID_DEFAULT_WRITE_SIZES = WriteSizeLimit.all.
    filter(_ != WriteSizeLimit.Tiny).
    map { v => JSONEncoder.RAW.render(v.name).get }
  /**
   * One shared error for every bad default write size, whether the JSON is malformed, the name is
   * unknown or the name is Tiny. The allowed names appear in braces in WriteSizeLimit.all order.
   */
  final val DEFAULT_WRITE_SIZE_LIMIT_ERROR = RestError.BadRequest.
    withMessage(MetadataFields.DefaultWriteSizeLimit.name +
      " should be one of " + VALID_DEFAULT_WRITE_SIZES.mkString("{", ", ","}"))

  /**
   * Only the presence of the token matters; its value is never read. The envelope is built from
   * the full claims.
   */
  private def addAuthToRequest(r: RequestData, req: AdminMessage): Result[RestError, NamespaceEnvelope] = {
    r.claims.authToken.orError(RestError.AccessDenied).map { token => new AdminEnvelope(r.claims, req) }
  }

  /**
   * Tiny is filtered out, so it fails exactly like an unknown name.
   */
  private def parseDefaultWriteSizeLimit(defaultWriteSizeLimitStr: String): Result[RestError, WriteSizeLimit] =
    WriteSizeLimit.fromName(defaultWriteSizeLimitStr).filter(_ != WriteSizeLimit.Tiny).
      map(x => new Value[WriteSizeLimit](x)).getOrElse(new Error(DEFAULT_WRITE_SIZE_LIMIT_ERROR))

  /**
   * Dispatches on the second path segment. handlePut has already ensured the path is exactly
   * ".settings/<name>", and any other name gives NotFound.
   */
  private def parseSettingsRequest(r: RequestData): Result[RestError, AdminMessage] = {
    r.path(1) match {
      case "rules" =>
        // The dry-run parameter is read first, so an invalid parameter fails before the rules
        // payload is parsed.
        for (
          dryRun <- r.readDryRunParam();
          message <- UpdateRules.create(r.payload, dryRun).errorMap(RestError.apply)
        ) yield {
          message
        }
      case "ruleset_labels" =>
        // Expects a JSON object mapping label to ruleset id. The parser's own message is returned
        // as BadRequest.
        TryConversion(JSONEncoder.RAW.parse[Map[String, String]](r.payload)).asResult.
          errorMap { err => RestError.BadRequest.withMessage(err.getMessage) }.
          flatMap { parsed =>
            // Each key must parse as a RulesetLabel. A key that does not parse is reported by
            // name, for example "invalid label 'x'".
            Result.mapKeys(parsed, { label: String =>
              RulesetLabel.parse(label).
                orError(RestError.BadRequest.withMessage(s"invalid label '$label'"))
            })
          }.
          flatMap { map =>
            // ByLabel.fromMap returning nothing is reported as a missing stable ruleset id.
            ByLabel.fromMap(map).orError(
              RestError.BadRequest.withMessage("must provide stable ruleset id"))
          }.
          map(SetRulesetLabels.apply)

      case "forgeDataEnabled" =>
        for {
          enabled <- r.readBooleanPayload()
        } yield {
          SetForgeDataEnabled(enabled)
        }
      case "enabled" =>
        for {
          enabled <- r.readBooleanPayload()
        } yield {
          // A single boolean selects one of two distinct parameterless messages.
          if (enabled) {
            AdminEnableInstance
          } else {
            AdminDisableInstance
          }
        }
      // A qualified stable identifier, so this case compares against the field name; it does not
      // bind a new variable.
      case MetadataFields.StrictTriggerValidation.name =>
        for {
          enabled <- r.readBooleanPayload()
        } yield {
          SetStrictTriggerValidation(enabled)
        }
      case MetadataFields.DefaultWriteSizeLimit.name =>
        // The payload must be a JSON string literal, such as a quoted name. A bare word fails to
        // parse and gives the same error as an unknown name.
        TryConversion(JSONEncoder.RAW.parse[String](r.payload)).
          asResult.errorMap { _: Throwable => DEFAULT_WRITE_SIZE_LIMIT_ERROR }.flatMap { defaultWriteSizeLimitStr =>
          parseDefaultWriteSizeLimit(defaultWriteSizeLimitStr).map { writeSizeLimit =>
            new SetDefaultWriteSizeLimit(writeSizeLimit)
          }
        }
      case "functionTriggers" =>
        // Expects a JSON array of string-to-string objects. Parsing into a Set merges identical
        // entries. Errors stay plain strings until the final errorMap.
        TryConversion(JSONEncoder.RAW.parse[Set[Map[String, String]]](r.payload)).asResult.
          errorMap {
            _.getMessage
          }.
          map { setOfMaps =>
            setOfMaps.map({ triggerData =>
              TriggerDefinition.fromMap(triggerData)
            })
          }.
          flatMap(Result.sequence(_)).
          map(SetFunctionTriggers).
          errorMap { reason =>
            RestError.BadRequest.withMessage(reason)
          }
      case _ => new Error(RestError.NotFound)
    }
  }

}

class RestSettingsHandler(override protected val proxyProvider: ProxyProvider,
                          override protected val crmClient: CloudResourceManagerClient) extends RestHandler {
  override val statsName = "namespaceop"

  override def handleGet(r: RequestData)
                        (implicit context: ExecutionContext): Future[HandlerResult] = {
    assert(r.path.nonEmpty && r.path.head == ".settings")
    // Without a token the bare ".settings" listing is refused. A single key may still be served
    // from the public metadata.
    if (r.claims.authToken.isEmpty && r.path.length == 1) {
      return RestError.AccessDenied
    }
    // A token selects the admin metadata; otherwise the request's own envelope carries the public
    // query.
    val env: NamespaceEnvelope = if (r.claims.authToken.isDefined) {
      new AdminEnvelope(r.claims, GetAdminMetadata)
    } else {
      r.envelope(GetPublicMetadata)
    }
    r.nsBundle.queue.send(env).map({
      // The namespace now lives elsewhere, so the request is proxied to the new owner.
      case NamespaceMoved(newOwner, domainInfo) =>
        ShouldProxyRequest(newOwner, domainInfo)
      case OperationSuccess(NamespaceMetadataMap(mdMap)) =>
        // With no second segment the whole map is returned; otherwise only that key.
        r.path.lift(1) match {
          case None =>
            RestSuccess(mdMap)
          case Some(child) =>
            mdMap.get(child) match {
              // Rules are stored as JSON text and returned as a raw string so they are not quoted
              // a second time.
              case Some(rulesString: String) if child == "rules" =>
                // strict format requests get the rules without comments
                val rulesString2 = if (r.isStrictFormatRequest) {
                  JSONEncoder.stripComments(rulesString, true)
                } else {
                  rulesString
                }
                RestSuccess(new JSONEncoderRawString(rulesString2))
              case Some(resp) => RestSuccess(resp)
              // A key missing from the public map gives AccessDenied to callers without a token.
              // InvalidPath is returned only to token holders.
              case None if r.claims.authToken.isEmpty => RestError.AccessDenied
              case None => RestError.InvalidPath
            }
        }
      // Any other success payload is logged and reported as an internal error.
      case OperationSuccess(unexpectedResponse) =>
        error("Unexpected response for metadata: " + unexpectedResponse)
        RestError.InternalError.withMessage("Unexpected response")
      case failure: VisibleOperationFailure => RestError(failure)
    })
  }

  override def handleStreaming(msg: NamespaceRequest,
                               writer: PipelinedChannelWriter,
                               bundle: NamespaceBundle,
                               claims: SecurityClaims)
                              (implicit context: ExecutionContext) {
    // Streaming needs both a child path and an auth token.
    if (msg.path.length == 1 || claims.authToken.isEmpty) {
      handleHttpResponse(msg, writer, RestError.AccessDenied, Some(bundle))
      return
    }

    // Only ".settings/profile" streams here. The upgrade removes the HTTP decoding and aggregation
    // handlers and puts a profile OperationsStreamHandler in place of "chooser", so later frames
    // go straight to it.
    if (msg.path == List(".settings", "profile")) {
      writer.upgrade(ctx => {
        val pipeline = ctx.pipeline()
        pipeline.remove("decoder")
        pipeline.remove("aggregator")
        pipeline.remove("firebaseencoder")
        pipeline.remove("firebasedecoder")
        pipeline.remove("decodedaggregator")
        // A literal "null" Origin header is treated as no origin.
        val origin = Option(msg.request.headers().get("Origin")).filterNot(_.equals("null"))
        val auth = com.firebase.core.namespace.profiler.ProfilerAuth.fromClaims(claims)
        pipeline.replace("chooser",
          "ProfileStreamer",
          new OperationsStreamHandler(bundle, msg.clientInfo, msg.path, origin, msg.params, auth))
      })
      return
    }

    // Every other child path falls back to the base streaming behaviour.
    super.handleStreaming(msg, writer, bundle, claims)
  }

  /**
   * With no namespace, only GET ".settings/exists" gets an answer, the value false; everything
   * else is NotFound.
   */
  override def handleMissingNamespace(r: NamespaceRequest)
                                     (implicit context: ExecutionContext): Future[HandlerResult] = {
    r.request.getMethod match {
      case HttpMethod.GET if r.path.length == 2 && r.path(1).equals("exists") =>
        RestSuccess(false)
      case _ => RestError.NotFound
    }
  }

  override def handlePut(r: RequestData)
                        (implicit context: ExecutionContext): Future[HandlerResult] = {
    assert(r.path.length > 1 && r.path.head == ".settings")

    // Checks run in order: path shape (InvalidPath), then non-empty payload (MissingData), then
    // parsing, then auth. A malformed payload from a caller without a token therefore gets the
    // parse error, not AccessDenied.
    for (
      unit <- (r.path.length == 2).orError(RestError.InvalidPath);
      unit <- r.payload.nonEmpty.orError(RestError.MissingData);
      req <- parseSettingsRequest(r);
      env <- addAuthToRequest(r, req)
    ) yield {
      // The reply is a plain success once the queue completes the operation.
      r.nsBundle.queue.send(env).toSuccessOk
    }
  }

  override def handlePost(r: RequestData)
                         (implicit context: ExecutionContext): Future[HandlerResult] = {
    // The router matches the segment after ".settings" against postHandlers.
    postHandlers.route(r, r.path)
  }

  override def handleDelete(r: RequestData)
                           (implicit context: ExecutionContext): Future[HandlerResult] = {
    deleteHandlers.route(r, r.path)
  }

  /**
   * Sends AddSecret without reading the payload. The reply carries the operation's result data.
   */
  private[this] val handlePostSecret = new NamespaceRouteHandler {
    override def handle(r: RequestData)
                       (implicit context: ExecutionContext): Future[HandlerResult] = {
      for (
        token <- r.claims.authToken.orError(RestError.AccessDenied)
      ) yield {
        r.nsBundle.queue.send(new AdminEnvelope(r.claims, AddSecret)).toSuccessData
      }
    }
  }

  private[this] val handleSimulateRules = new NamespaceRouteHandler {
    override def handle(msg: RequestData)
                       (implicit context: ExecutionContext): Future[HandlerResult] = {
      // The token is checked first. A payload that fails to parse is echoed back in the error
      // through possiblyTruncate1k.
      for (
        token <- msg.claims.authToken.orError(RestError.AccessDenied);
        simulation <- TryConversion(RulesSimulation.fromJSONString(msg.payload)).
          orError(RestError.BadRequest.
            withMessage("Failed to parse payload " + StringHelpers.possiblyTruncate1k(msg.payload)));
        rulesAndAction <- simulation.asNamespaceMessage
      ) yield {
        msg.nsBundle.queue.send(new AdminEnvelope(msg.claims, rulesAndAction)).toSuccessData
      }
    }
  }

  private[this] val handleCreateRuleset = new NamespaceRouteHandler {
    override def handle(msg: RequestData)
                       (implicit context: ExecutionContext): Future[HandlerResult] = {
      for {
        token <- msg.claims.authToken.orError(RestError.AccessDenied)
      } yield {
        // The payload is passed on unparsed as the ruleset source.
        msg.nsBundle.queue.send(new AdminEnvelope(msg.claims, CreateRuleset(msg.payload))).toSuccessData
      }
    }
  }

  private[this] val handlePostFunctionTriggers = new NamespaceRouteHandler {
    override def handle(msg: RequestData)
                       (implicit context: ExecutionContext): Future[HandlerResult] = {
      // Any JSON parse failure gives this one fixed message, while rejections from
      // TriggerDefinition pass on their own reason.
      val ERROR_MALFORMED_PAYLOAD = "Unable to parse trigger definition from payload. Expected a JSON object with fields 'name', 'path', 'event', 'topic', and (optionally) 'filter'."
      for {
        triggerData <- TryConversion(
          JSONEncoder.RAW.
            parse[Map[String, String]](msg.payload)).asResult.
          errorMap { _ => RestError.BadRequest.withMessage(ERROR_MALFORMED_PAYLOAD) }
        change <- TriggerDefinition.fromMap(triggerData).
          errorMap(reason => RestError.BadRequest.withMessage(reason))
        // Auth is checked only after the payload has parsed.
        env <- addAuthToRequest(msg, UpsertFunctionTriggers(change))
      } yield {
        msg.nsBundle.queue.send(env).toSuccessOk
      }
    }
  }

  /**
   * Maps the second path segment to its POST handler.
   */
  private[this] val postHandlers = RestRouter[RequestData, HandlerResult](".settings",
    "secrets" -> handlePostSecret,
    "rules" -> handleSimulateRules,
    "rulesets" -> handleCreateRuleset,
    "functionTriggers" -> handlePostFunctionTriggers
  )

  private[this] val handleDeleteSecret = new NamespaceRouteHandler {
    // Lets deeper paths reach the handler, which then needs exactly three segments. For example
    // ".settings/secrets/abc" removes secret "abc", while ".settings/secrets" gives
    // UnsupportedOperation.
    override def allowDeeperPath: Boolean = true
    override def handle(r: RequestData)
                       (implicit context: ExecutionContext): Future[HandlerResult] = {
      for ( // /.settings/secrets/<id>
        unit <- (r.path.length == 3).orError(RestError.UnsupportedOperation);
        token <- r.claims.authToken.orError(RestError.AccessDenied)
      ) yield {
        // Succeeds with no content once the removal completes.
        r.nsBundle.queue.send(new AdminEnvelope(r.claims, RemoveSecret(r.path.last))).toSuccessNoContent
      }
    }
  }

  /**
   * Secrets is the only DELETE target.
   */
  private[this] val deleteHandlers = RestRouter[RequestData, HandlerResult](".settings",
    "secrets" -> handleDeleteSecret
  )
}
