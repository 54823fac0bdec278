/*
 * Serves REST reads and writes on a namespace's data. Each HTTP method handler checks query
 * parameters and the If-Match, If-None-Match and X-Firebase-ETag headers in a Result
 * for-comprehension, then builds an operation (GetShallow, Get, Put, Transaction or Merge) and
 * wraps it with r.envelope. It sends that to the bundle's queue and maps the reply to an HTTP
 * result: NamespaceMoved becomes ShouldProxyRequest, visible failures become RestError, and the
 * transaction replies DataStale and DataNotStale become 412 responses. The companion's Hasher
 * decides whether an ETag is computed for a response, and IfMatch/IfNoneMatch compare a request
 * hash with the server's hash of the stored data. Streaming requests skip all of this and rewire
 * the Netty pipeline so the channel is handed to an EventStreamHandler.
 */
package com.firebase.server.rest

import com.firebase.core._
import com.firebase.core.namespace._
import com.firebase.core.security.{CloudResourceManagerClient, SecurityClaims}
import com.firebase.core.stats.NamespaceStats
import com.firebase.server.protocol.RestSnapshotParser
import com.firebase.server.realtime.EventStreamHandler
import com.firebase.server.rest.RestHandler.{PRINT_SILENT, _}
import com.firebase.server.router.PipelinedChannelWriter
import com.firebase.server.router.decoder.NamespaceRequest
import com.firebase.util.collections.path._
import com.firebase.util.data.{SnapshotNullNode, _}
import com.firebase.util.protocol.InvalidKeyException
import com.firebase.util.result._
import com.firebase.util.rest.RestQueryHelper
import com.firebase.util.validate.ValidateLimits
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpResponseStatus

import scala.concurrent.{ExecutionContext, Future}

/**
  * Manages REST data operations on namespaces.
  */
class RestDataHandler(override protected val proxyProvider: ProxyProvider,
                      override protected val crmClient: CloudResourceManagerClient) extends RestHandler {

  import RestDataHandler._

  override protected val needDataPath: Boolean = true

  override val statsName: String = "rest"

  def allowInactiveNamespaces: Boolean = false

  override def requireValidPath: Boolean = true

  /**
   * An absent format parameter means a normal read. A present one is accepted only when it equals
   * FORMAT_EXPORT. For example, format=FORMAT_EXPORT gives Value(true), and any other value gives
   * a String error that doGetWithParams turns into a 400.
   */
  private def parseExport(export: Option[String]): Result[String, Boolean] = export match {
    case Some(exp) =>
      if (exp == FORMAT_EXPORT) Value(true)
      else Error(s"Export format must be $FORMAT_EXPORT if present")
    case None      => Value(false)
  }

  /**
   * The query is parsed before the channel is touched. Only a valid query upgrades the writer, and
   * the upgrade callback receives the live ChannelHandlerContext so it can rewrite the pipeline in
   * place.
   */
  override def handleStreaming(msg: NamespaceRequest,
                               writer: PipelinedChannelWriter,
                               bundle: NamespaceBundle,
                               claims: SecurityClaims)
                              (implicit context: ExecutionContext): Unit = {

    RestQueryHelper.queryFromParams(msg.params, bundle.stats) match {
      case Value(query) =>
        writer.upgrade({ (ctx: ChannelHandlerContext) =>
          val pipeline = ctx.pipeline()
          // These handlers are removed so later traffic reaches the event streamer without passing
          // through them. Netty's remove(String) throws when no handler has that name, so each of
          // these names must already be in the pipeline when the upgrade runs.
          pipeline.remove("decoder")
          pipeline.remove("aggregator")
          pipeline.remove("firebaseencoder")
          pipeline.remove("firebasedecoder")
          pipeline.remove("decodedaggregator")

          // A missing Origin header becomes None through Option, and the literal value "null" is
          // dropped to None as well.
          val origin = Option(msg.request.headers().get("Origin")).filterNot(_ == "null")
          // replace puts the EventStreamHandler at the position "chooser" held, under the new name
          // "EventStreamer". It receives the parsed query together with the raw params.
          pipeline.replace("chooser",
                           "EventStreamer",
                           new EventStreamHandler(bundle,
                                                  claims,
                                                  msg.clientInfo,
                                                  msg.path,
                                                  query,
                                                  origin,
                                                  msg.params))
        })
      // A bad query answers 400 with the parser's own text, and the pipeline stays as it was.
      case Error(errorText) => handleHttpResponse(msg,
                                                  writer,
                                                  RestError.BadRequest.withMessage(errorText))
    }

  }

  /**
   * A missing print parameter yields Option(null), which is None, so only an exact PRINT_SILENT
   * value makes the request silent.
   */
  private[this] def isSilent(r: RequestData): Boolean = Option(r.params.get(PRINT_PARAM)).contains(PRINT_SILENT)

  override def handleGet(r: RequestData)
                        (implicit context: ExecutionContext): Future[HandlerResult] = {
    r.nsBundle.stats.logRestGet()
    debug(s"Handling REST GET request for namespace: ${r.nsBundle.ns} with path: ${r.path.toPathString("json")}")
    // doGetWithParams does the work, and its future is passed through measureGetFuture so the GET
    // stat covers the whole request.
    r.nsBundle.stats.measureGetFuture(doGetWithParams(r))
  }

  /**
   * Reached only from doGetWithParams when shallow=true, after the ETag and If-None-Match mixing
   * checks have passed.
   */
  private def doGetShallow(r: RequestData)
                          (implicit ctx: ExecutionContext): Future[HandlerResult] = {
    r.nsBundle.stats.logRestGetShallow()
    debug(s"Handling shallow request for namespace: ${r.nsBundle.ns} with path: ${r.path}")

    val futureResponse = for {
      // A bad keys query becomes a 400 before anything is sent to the queue. errorOrFutureToFuture
      // then flattens the Result of a Future into a single Future.
      query <- RestQueryHelper.parseKeysQuery(r.params)
                              .errorMap(RestError.BadRequest.withMessage(_))
      env = r.envelope(GetShallow(r.path, query))

    } yield r.nsBundle.queue.send(env)
                            .map({
                              case NamespaceMoved(newOwner, domain)   =>
                                ShouldProxyRequest(newOwner, domain)
                              case OperationSuccess(data)             =>
                                returnOk(data, r, None)
                              case failure: VisibleOperationFailure   =>
                                RestError(failure)
                            })

    errorOrFutureToFuture(futureResponse)
  }

  /**
   * Answers a GET that carries If-None-Match by reading the full value at the path, with no query.
   * Note that IfNoneMatch.verify returns Error exactly when the client's hash matches the stored
   * data.
   */
  private def doGetIfNoneMatch(r: RequestData, rHash: String, hasher: Hasher)
                              (implicit ctx: ExecutionContext): Future[HandlerResult] = {
    r.nsBundle.stats.logRestTransactionsIfNoneMatchGet()
    debug(s"Handling if-none-match request for namespace: ${r.nsBundle.ns} with path: ${r.path}")

    val env = r.envelope(Get(r.path, None))
    r.nsBundle.queue.send(env).map({
      case NamespaceMoved(newOwner, domainInfo) =>
        ShouldProxyRequest(newOwner, domainInfo)
      case OperationSuccess(data) => {
        data match {
          case srm: SnapshotPutRenderable => {
            // For example, if the client sends the hash the server computes for the current data,
            // verify gives Error(DataNotStale) and the reply is 304. Any other hash gives Value,
            // and the data is returned with a 200.
            new IfNoneMatch(rHash).verify(r.nsBundle.stats, srm.data) match {
              case Value(_) =>
                // This calls getHashResult rather than getMaybeHashResult, so the 200 always
                // carries the ETag of the data even when X-Firebase-ETag was not set. Result.merge
                // collapses a hashing error and the OK result into one handler result.
                Result.merge(hasher.getHashResult(r, srm).map{ hash =>
                  returnOk(srm, r, Some(hash))
                })
              // Only the 304 path looks at returnEtag, echoing the client's own hash when the ETag
              // header was requested.
              case Error(_) => returnNotModified(r, if (hasher.returnEtag) Some(rHash) else None)
            }
          }
          // Any other payload type from the queue is counted as unexpected and answered with a
          // 500.
          case _ => {
            r.nsBundle.stats.logRestUnexpectedActorMsgResponse()
            RestError.InternalError
          }
        }
      }
      case failure: VisibleOperationFailure =>
        RestError(failure)
    })

  }

  /**
   * The checks run in order, and the first failure decides the error. Parse failures of
   * X-Firebase-ETag or If-None-Match come first. ETag cannot be mixed with shallow or with query
   * params, and If-None-Match cannot be mixed with shallow, query params or print=silent. If-Match
   * is never allowed on a GET.
   */
  private def doGetWithParams(r: RequestData)
                             (implicit context: ExecutionContext): Future[HandlerResult] = {

    val futureResponse = for {
      returnETag           <- parseETag(r)
      maybeIfNoneMatchHash <- parseIfNoneMatch(r)
      isShallowRead         = r.isParamTrue(SHALLOW_PARAM)
      queryingDefined       = RestQueryHelper.queryParamsDefined(r.params)
      _                    <- Result.errorIf(returnETag && isShallowRead,
                                             RestError.UnsupportedETagShallowMixing)
      _                    <- Result.errorIf(returnETag && queryingDefined,
                                             RestError.UnsupportedETagQueryMixing)
      _                    <- Result.errorIf(maybeIfNoneMatchHash.isDefined
                                                 && (isShallowRead || queryingDefined || isSilent(r)),
                                             RestError.UnsupportedMatchParamMixing)
      _                    <- ensureHeaderNotSet(r,
                                                 "If-Match",
                                                 RestError.UnsupportedIfMatchMethod)

    } yield {
      // This counter is incremented only after every check has passed.
      if (returnETag) {
        r.nsBundle.stats.logRestTransactionsETagGet()
      }

      // Shallow takes priority. The If-None-Match path follows, and it can only be reached without
      // shallow, queries or silent because of the checks above.
      if (isShallowRead) {
        doGetShallow(r)
      } else if (maybeIfNoneMatchHash.isDefined) {
        val hasher = Hasher(returnETag)
        doGetIfNoneMatch(r, maybeIfNoneMatchHash.get, hasher)
      } else {
        // This inner comprehension has String errors (from parseExport and queryFromParams). It is
        // turned into a 400 and flattened at the end of this branch, so every branch yields a
        // Future for the outer flatten.
        val futureResponse = for {
          isExport <- parseExport(Option(r.params.get(FORMAT_PARAM)))
          query    <- RestQueryHelper.queryFromParams(r.params, r.nsBundle.stats)
        } yield {
          val env = r.envelope(Get(r.path, query))
          r.nsBundle.queue.send(env)
                          .map({
            case NamespaceMoved(newOwner, domain) =>
              ShouldProxyRequest(newOwner, domain)
            case OperationSuccess(data) => {
              data match {
                case data: RenderableSnapshot => {
                  val hasher = Hasher(returnETag)
                  // The hash is computed before the silent and size checks, so a silent request
                  // with ETag still gets its header.
                  hasher.getMaybeHashResult(r, data) match {
                    case Value(maybeHash) =>
                      // Silent is checked before the size limit, so a silent GET of oversized data
                      // returns 204 rather than an error.
                      if (isSilent(r)) {
                        returnNoContent(r, maybeHash)
                      } else if (data.byteCount > ValidateLimits.MAX_OUTGOING_PAYLOAD_SIZE) {
                        RestError.PayloadTooLarge
                      } else {
                        // The export flag and pretty-print choose the encoder that renders the
                        // snapshot into the body.
                        val specificEncoder = encoderForParams(isExport, r.isPrettyPrint)
                        returnOk(new RenderableResponse(data, specificEncoder),
                                 r,
                                 maybeHash)
                      }
                    case Error(restError) => restError
                  }
                }
                case _                        =>
                  r.nsBundle.stats.logRestUnexpectedActorMsgResponse()
                  RestError.InternalError
              }
            }
            case failure: VisibleOperationFailure => RestError(failure)
          })
        }
        errorOrFutureToFuture(futureResponse.errorMap(RestError.BadRequest.withMessage(_)))
      }
    }
    errorOrFutureToFuture(futureResponse)
  }

  /**
   * A delete is a write of SnapshotNullNode: a conditional Transaction when If-Match is present,
   * otherwise a plain Put. X-Firebase-ETag is parsed last, so a malformed value is reported only
   * when the earlier checks pass. Any query parameter and any If-None-Match header are rejected.
   */
  override def handleDelete(r: RequestData)
                           (implicit context: ExecutionContext): Future[HandlerResult] = {
    r.nsBundle.stats.logRestDelete()
    debug(s"Handling REST DELETE request for: ${r.nsBundle.ns} with path: ${r.path.toPathString("json")}")

    val futureResponse = for {

      maybeIfMatchHash <- parseIfMatch(r)
      writeOptions     <- RestQueryHelper.parseWriteOptions(r.params, r.creds)
                                         .errorMap(RestError.BadRequest.withMessage(_))
      _                <- Result.errorIf(maybeIfMatchHash.isDefined && isSilent(r),
                                         RestError.UnsupportedMatchParamMixing)
      _                <- Result.errorIf(RestQueryHelper.queryParamsDefined(r.params),
                                         RestError.UnsupportedOperation)
      _                <- ensureHeaderNotSet(r,
                                             "If-None-Match",
                                             RestError.UnsupportedIfNoneMatchMethod)
      returnETag       <- parseETag(r)
    } yield {
      if (returnETag) r.nsBundle.stats.logRestTransactionsETagDelete()
      // If-Match turns the delete into a transaction whose precondition is checked against the
      // stored data. Without it the Put overwrites unconditionally.
      val envelope = maybeIfMatchHash match {
        case Some(ifMatchHash) => {
          r.nsBundle.stats.logRestTransactionsIfMatchDelete()
          r.envelope(Transaction(r.path,
                                 SnapshotNullNode,
                                 IfMatch(maybeIfMatchHash.get),
                                 writeOptions))
        }
        case None              => r.envelope(Put(r.path, SnapshotNullNode, writeOptions))
      }

      val deleteFuture = r.nsBundle.queue.send(envelope)
                          .map({
              case NamespaceMoved(newOwner, domain) =>
                ShouldProxyRequest(newOwner, domain)
              case OperationSuccess(data)           => {
                data match {
                  // A successful delete must return a tree holding exactly SnapshotNullNode. Any
                  // other shape is treated as unexpected and answered with a 500.
                  case SparseSnapshotTree(Left(SnapshotNullNode)) => {
                    val hasher = Hasher(returnETag)
                    // The ETag of a delete is the hash of null data, produced through
                    // RenderableSnapshot.forPut.
                    hasher.getMaybeHashResult(r, SnapshotNullNode) match {
                      case Value(maybeHash) =>
                        if (isSilent(r)) returnNoContent(r, maybeHash)
                        else returnOk(null, r, maybeHash)
                      case Error(restError) => restError
                    }
                  }
                  case _                                          => {
                    r.nsBundle.stats.logRestUnexpectedActorMsgResponse()
                    RestError.InternalError
                  }
                }
              }
              // The If-Match hash did not match. The reply is 412 with the current data in export
              // format and the server's hash as ETag, whether or not X-Firebase-ETag was set.
              case DataStale(newData, newHash)      => {
                val encoder = encoderForParams(true, r.isPrettyPrint)
                returnFailedTransaction(r,
                                        new RenderableResponse(newData, encoder),
                                        Some(newHash))
              }
              case e: VisibleOperationFailure       => RestError(e)
            })

      r.nsBundle.stats.measureDeleteFuture(deleteFuture)
    }
    errorOrFutureToFuture(futureResponse)
  }

  /**
   * Validation rejects If-Match with print=silent, If-Match together with If-None-Match, and any
   * query parameter. The payload is then parsed against the request path. A bad key gives
   * invalidKey with the exception's message, and other parse errors give InvalidData, or
   * MissingData when the body is empty.
   */
  override def handlePut(r: RequestData)
                        (implicit context: ExecutionContext): Future[HandlerResult] = {
    r.nsBundle.stats.logRestPut()
    debug(s"Handling REST PUT request for: [${r.nsBundle.ns}] with path: [${r.path.toPathString("json")}] with payload: [${possiblyTruncate(r.payload.toString)}]")

    val futureResponse = for {
      returnETag           <- parseETag(r)
      writeOptions         <- RestQueryHelper.parseWriteOptions(r.params, r.creds)
                                             .errorMap(RestError.BadRequest.withMessage(_))
      maybeIfMatchHash     <- parseIfMatch(r)
      maybeIfNoneMatchHash <- parseIfNoneMatch(r)
      _                    <- Result.errorIf(maybeIfMatchHash.isDefined && isSilent(r),
                                             RestError.UnsupportedMatchParamMixing)
      _                    <- Result.errorIf(maybeIfMatchHash.isDefined
                                                 && maybeIfNoneMatchHash.isDefined,
                                             RestError.UnsupportedIfMatchAndIfNonematch)
      _                    <- Result.errorIf(RestQueryHelper.queryParamsDefined(r.params),
                                             RestError.UnsupportedQueryParams)
      snap                 <- RestSnapshotParser
                                .parseToSnapshot(r.payload, r.path, r.nsBundle.stats)
                                .errorMap({
                                  case e: InvalidKeyException =>
                                    handlePayloadParseError(r, RestError.invalidKey(e.getMessage))
                                  case _                      =>
                                    handlePayloadParseError(r, RestError.InvalidData)
                                })
    } yield {
      if (returnETag) r.nsBundle.stats.logRestTransactionsETagPut()

      // If-Match is matched first, but the earlier check ensures the two headers are never both
      // set. So at most one precondition reaches the Transaction.
      val envelope = (maybeIfMatchHash, maybeIfNoneMatchHash) match {
        case (Some(ifMatchHash), _) => {
          r.nsBundle.stats.logRestTransactionsIfMatchPut()
          r.envelope(Transaction(r.path, snap, IfMatch(ifMatchHash), writeOptions))
        }
        case (_, Some(ifNoneMatchHash)) => {
          r.nsBundle.stats.logRestTransactionsIfNoneMatchPut()
          r.envelope(Transaction(r.path, snap, IfNoneMatch(ifNoneMatchHash), writeOptions))
        }
        case (None, None) =>
          r.envelope(Put(r.path, snap, writeOptions))

      }

      val putFuture = r.nsBundle.queue.send(envelope).map({
        case NamespaceMoved(newOwner, domain) => ShouldProxyRequest(newOwner, domain)
        case OperationSuccess(data) => {
          data match {
            case tree: SparseSnapshotTree => {
              // With If-None-Match the hasher is always real, so a successful conditional put
              // always returns an ETag even without X-Firebase-ETag.
              val hasher =
                if (maybeIfNoneMatchHash.isDefined) Hasher(true)
                else Hasher(returnETag)

              // The hash is of the snapshot parsed from the request, not of the tree the queue
              // returned.
              hasher.getMaybeHashResult(r, snap) match {
                case Value(maybeHash) => {
                  if (isSilent(r)) {
                    returnNoContent(r, maybeHash)
                  } else returnOk(new RenderableResponse(
                                    tree,
                                    encoderForParams(true, r.isPrettyPrint)),
                                  r,
                                  maybeHash)
                }
                case Error(restError) => restError
              }
            }
            case _                        => {
              r.nsBundle.stats.logRestUnexpectedActorMsgResponse()
              RestError.InternalError
            }

          }
        }
        // This reply comes from an If-Match mismatch. The current data and its server hash are
        // sent back with a 412.
        case DataStale(newData, newHash)       => {
          val encoder = encoderForParams(true, r.isPrettyPrint)
          returnFailedTransaction(r,
                                  new RenderableResponse(newData, encoder),
                                  Some(newHash))
        }
        // This reply comes from IfNoneMatch finding a match, so the write was refused and the
        // stored snapshot is sent with a 412. The ETag is the client's own hash and is sent only
        // when requested. Without If-None-Match this reply is not expected, so it becomes a 500.
        case DataNotStale(snapshot)            =>
          maybeIfNoneMatchHash match {
            case None             => RestError.InternalError
            case Some(returnHash) => {
              val encoder = encoderForParams(true, r.isPrettyPrint)
              returnFailedTransaction(r,
                                      new RenderableResponse(snapshot, encoder),
                                      if (returnETag) Some(returnHash) else None)
            }
          }
        case e: VisibleOperationFailure     => RestError(e)
      })

      r.nsBundle.stats.measurePutFuture(putFuture)
    }
    errorOrFutureToFuture(futureResponse)
  }

  /**
   * A POST writes the payload under a freshly generated child of the request path and answers with
   * that child's name. Query params, If-Match, If-None-Match and priority paths are rejected
   * before the payload is parsed.
   */
  override def handlePost(r: RequestData)
                         (implicit context: ExecutionContext): Future[HandlerResult] = {
    r.nsBundle.stats.logRestPost()
    debug(s"Handling REST POST request for: [${r.nsBundle.ns}] with path: [${r.path.toPathString("json")}] with payload: [${possiblyTruncate(r.payload.toString)}] decoded: [${possiblyTruncate(r.payload.toString)}]")
    val futureResponse = for {
      _            <- Result.errorIf(RestQueryHelper.queryParamsDefined(r.params),
                                     RestError.UnsupportedQueryParams)
      writeOptions <- RestQueryHelper.parseWriteOptions(r.params, r.creds)
                                     .errorMap(RestError.BadRequest.withMessage(_))
      _            <- ensureHeaderNotSet(r,
                                         "If-Match",
                                         RestError.UnsupportedIfMatchMethod)
      _            <- ensureHeaderNotSet(r,
                                         "If-None-Match",
                                         RestError.UnsupportedIfNoneMatchMethod)
      // Requests on a path whose isPriorityPath holds get InvalidPath, so no child is created
      // under it.
      _            <- Result.errorIf(r.path.isPriorityPath, RestError.InvalidPath)
      returnETag   <- parseETag(r)
      child         = PushIdGenerator.generatePushChildName()
      newRes        = r.path :+ child
      // The payload is parsed against the child path, not the request path. Any parse failure
      // becomes InvalidData, or MissingData for an empty body.
      snap         <- RestSnapshotParser.parseToSnapshot(r.payload,
                                                         newRes,
                                                         r.nsBundle.stats)
                                        .orError(handlePayloadParseError(r,
                                                                         RestError.InvalidData))
    } yield {
      if (returnETag) r.nsBundle.stats.logRestTransactionsETagPost()

      val envelope = r.envelope(Put(newRes, snap, writeOptions))
      val postFuture = r.nsBundle.queue.send(envelope)
                        .map({
        case NamespaceMoved(newOwner, domain) =>
          ShouldProxyRequest(newOwner, domain)
        case OperationSuccess(data)           => {
          data match {
            case _: SparseSnapshotTree => {
              val hasher = Hasher(returnETag)
              // The ETag, when requested, is the hash of the written payload snapshot.
              hasher.getMaybeHashResult(r, snap) match {
                case Value(maybeHash) => {
                  if (isSilent(r))
                    returnNoContent(r, maybeHash)
                  else returnOk(Map(
                                  GENERATED_POST_KEYNAME -> child
                                ),
                                r,
                                maybeHash)
                }
                case Error(restError) => restError
              }
            }
            case _                     => {
              r.nsBundle.stats.logRestUnexpectedActorMsgResponse()
              RestError.InternalError
            }
          }
        }
        case e: VisibleOperationFailure       => RestError(e)
      })
      r.nsBundle.stats.measurePostFuture(postFuture)
    }
    errorOrFutureToFuture(futureResponse)
  }

  /**
   * A PATCH merges a sparse snapshot into the path and never returns an ETag. A malformed
   * X-Firebase-ETag becomes UnsupportedETagAndPatch, and a true value becomes
   * UnsupportedETagMethod.
   */
  override def handlePatch(r: RequestData)
                          (implicit context: ExecutionContext): Future[HandlerResult] = {
    r.nsBundle.stats.logRestPatch()
    debug(s"Handling REST PATCH request for: [${r.nsBundle.ns}] with path: [${r.path.toPathString("json")}] with payload: [${possiblyTruncate(r.payload.toString)}]")
    val futureResponse = for {
      _            <- Result.errorIf(RestQueryHelper.queryParamsDefined(r.params),
                                     RestError.UnsupportedQueryParams)
      writeOptions <- RestQueryHelper.parseWriteOptions(r.params, r.creds)
                                     .errorMap(RestError.BadRequest.withMessage(_))
      _            <- ensureHeaderNotSet(r,
                                         "If-Match",
                                         RestError.UnsupportedIfMatchMethod)
      _            <- ensureHeaderNotSet(r,
                                         "If-None-Match",
                                         RestError.UnsupportedIfNoneMatchMethod)
      returnETag   <- parseETag(r).orError(RestError.UnsupportedETagAndPatch)
      // The ETag-patch counter is incremented just before the true value is rejected on the next
      // step, so the stat counts refused attempts.
      _             = if (returnETag) r.nsBundle.stats.logRestTransactionsETagPatch()
      _            <- Result.errorIf(returnETag,
                                     RestError.UnsupportedETagMethod)
      // The payload is parsed as a sparse snapshot, since a merge sets only the children it lists.
      // Failures give InvalidMergeData, or MissingData for an empty body.
      sparseSnap   <- RestSnapshotParser
                        .parseToSparseSnapshot(r.payload, r.path, r.nsBundle.stats)
                        .orError(handlePayloadParseError(r, RestError.InvalidMergeData))
    } yield {
      val envelope = r.envelope(Merge(r.path, sparseSnap, writeOptions))
      val patchFuture = r.nsBundle.queue.send(envelope)
                         .map({
        case NamespaceMoved(newOwner, domain) => ShouldProxyRequest(newOwner, domain)
        case OperationSuccess(data)           => {
          data match {
            case tree: SparseSnapshotTree => {
              // No hash is passed, so neither a 200 nor a 204 from a PATCH carries an ETag header.
              if (isSilent(r)) returnNoContent(r, None)
              else returnOk(tree, r, None)
            }
            case _                        => {
              r.nsBundle.stats.logRestUnexpectedActorMsgResponse()
              RestError.InternalError
            }
          }
        }
        case e: VisibleOperationFailure       => RestError(e)
      })
      r.nsBundle.stats.measurePatchFuture(patchFuture)
    }
    errorOrFutureToFuture(futureResponse)
  }

  /**
   * A missing X-Firebase-ETag header means false. A value readBooleanHeader cannot read surfaces
   * as its RestError and fails the whole request.
   */
  private[this] def parseETag(r: RequestData): Result[RestError, Boolean] = {
    r.readBooleanHeader("X-Firebase-ETag").map(_.getOrElse(false))
  }

  /**
   * Only the header's presence matters, not its value. When the caller gives no error,
   * UnsupportedOperation is used.
   */
  def ensureHeaderNotSet(r: RequestData, header: String, error: RestError = RestError.UnsupportedOperation): SideEffect[RestError] = {
    if (r.isHeaderDefined(header)) Error(error)
    else SideEffect.SUCCESS
  }

  /**
   * Yields None when the header is absent. The raw value is used as the hash with no trimming
   * here.
   */
  private[this] def parseIfMatch(r: RequestData): Result[RestError, Option[String]] = {
    r.readStringHeader("If-Match")
  }

  private[this] def parseIfNoneMatch(r: RequestData): Result[RestError, Option[String]] = {
    r.readStringHeader("If-None-Match")
  }

  /**
   * Every success path builds its result through these helpers, so an ETag header appears exactly
   * when maybeHash is defined.
   */
  private[this] def returnOk(data: Any,
                             request: RequestData,
                             maybeHash: Option[String]): RestHttpResult = {
    new RestSuccess(HttpResponseStatus.OK, data, getHeaders(request, maybeHash))
  }

  /**
   * 204 carries no body but still carries the ETag headers when a hash is given.
   */
  private[this] def returnNoContent(request: RequestData,
                             maybeHash: Option[String]): RestHttpResult = {
    new RestSuccess(HttpResponseStatus.NO_CONTENT,
                    null,
                    getHeaders(request, maybeHash))
  }

  /**
   * Used only by the If-None-Match GET when the client's copy is still current.
   */
  private[this] def returnNotModified(request: RequestData,
                                      maybeHash: Option[String]): RestHttpResult = {
    new RestSuccess(HttpResponseStatus.NOT_MODIFIED,
                    null,
                    getHeaders(request, maybeHash))
  }

  /*
   * Failed transaction preconditions use PRECONDITION_FAILED
   */
  private[this] def returnFailedTransaction(request: RequestData,
                                            data: Any,
                                            maybeHash: Option[String]): RestHttpResult = {
    // This is built as a RestSuccess carrying data, so the 412 body can hold the current value
    // that failed the precondition.
    new RestSuccess(HttpResponseStatus.PRECONDITION_FAILED,
                    data,
                    getHeaders(request, maybeHash))
  }

  /**
   * With a hash, both ETag and Access-Control-Expose-Headers are set. Under CORS the second lets
   * browser scripts read the ETag. Without a hash no extra headers are added.
   */
  private[this] def getHeaders(request: RequestData, maybeHash: Option[String]): Map[String, String] = {
    maybeHash match {
      case Some(hash) => Map(
          "Access-Control-Expose-Headers" -> "ETag",
          "ETag" -> hash
        )
      case None       => Map.empty
    }
  }

  /**
   * An empty payload always reports MissingData, whatever the specific parse error was. For
   * example, an empty PUT body gives MissingData rather than InvalidData or invalidKey.
   */
  private[this] def handlePayloadParseError(request: RequestData, invalidError: RestError): RestError = {
    if (request.payload.isEmpty) RestError.MissingData
    else invalidError
  }

}

object RestDataHandler {

  /**
   * Sealed with two implementations chosen by Hasher.apply. One computes hashes, and the other
   * answers None so callers need no branching on the ETag flag.
   */
  sealed trait Hasher {

    /**
     * Only an InitialRenderable can be hashed. Any other renderable is counted as a hash failure
     * and becomes a 500 with an explanatory message. An empty hash from hash() is reported as
     * HASH_OF_NULL.
     */
    def getHashResult(r: RequestData, snapshot: RenderableSnapshot): Result[RestError, String] = {
      snapshot match {
        case withHash: InitialRenderable => {
          val hash = r.nsBundle.stats
                      .timeTransactionsHash(true, withHash.hash())
          Value(if (hash == "") HASH_OF_NULL else hash)
        }
        case _                           => {
          r.nsBundle.stats.logRestTransactionsHashFailure()
          Error(RestError.InternalError
                         .withMessage("Failed to compute ETag for response data"))
        }
      }
    }

    /**
     * Write handlers pass the raw snapshot they wrote, so it is first wrapped with
     * RenderableSnapshot.forPut.
     */
    def getMaybeHashResult(r: RequestData, snap: DataSnapshotNode): Result[RestError, Option[String]] = {
      getMaybeHashResult(r, RenderableSnapshot.forPut(snap))
    }

    def getMaybeHashResult(r: RequestData, snapshot: RenderableSnapshot): Result[RestError, Option[String]]

    /**
     * Read by doGetIfNoneMatch to decide whether a 304 echoes the client's hash.
     */
    def returnEtag: Boolean

  }

  private[RestDataHandler] object Hasher {
    /**
     * true selects RealHasher and false selects DummyHasher.
     */
    def apply(returnETag: Boolean): Hasher =
      if (returnETag) RealHasher
      else DummyHasher
  }

  private[this] case object RealHasher extends Hasher {

    /**
     * Any failure from getHashResult propagates unchanged as the Error side.
     */
    def getMaybeHashResult(r: RequestData, snapshot: RenderableSnapshot): Result[RestError, Option[String]] = {
      getHashResult(r, snapshot).map(str => Some.apply(str))
    }

    override val returnEtag: Boolean = true

  }

  private[this] case object DummyHasher extends Hasher {

    /**
     * Always succeeds with None, so no hash is computed and no ETag header results.
     */
    def getMaybeHashResult(r: RequestData, snapshot: RenderableSnapshot): Result[RestError, Option[String]] = Value(None)

    override val returnEtag: Boolean = false
  }

  /**
   * WILDCARD_HASH matches any non-null data, and HASH_OF_NULL matches only SnapshotNullNode. For
   * example, WILDCARD_HASH against SnapshotNullNode gives false, so an ordinary hash comparison
   * decides.
   */
  private[this] def isSpecialMatchCase(requestHash: String, data: DataSnapshotNode): Boolean = {
    val wildCardMatch = requestHash == WILDCARD_HASH && data != SnapshotNullNode
    val nullMatch = requestHash == HASH_OF_NULL && data == SnapshotNullNode
    wildCardMatch || nullMatch
  }

  /**
   * The transaction precondition for If-Match. Null data is given HASH_OF_NULL without calling
   * hash(). Any other data is hashed through the stats timer.
   */
  case class IfMatch(requestHash: String) extends Precondition {

    def verify(stats: NamespaceStats, data: DataSnapshotNode): SideEffect[DataStale] = {
      val serverHash =
        if (data == SnapshotNullNode) HASH_OF_NULL
        else stats.timeTransactionsHash(true, data.hash())

      // A mismatch that is not a special case yields DataStale carrying the stored data and the
      // server hash. The handlers turn that into a 412 with that hash as ETag.
      if (!isSpecialMatchCase(requestHash, data) && (requestHash != serverHash)) {
        Error(DataStale(data, serverHash))
      } else SideEffect.SUCCESS
    }

  }

  /**
   * The inverse of IfMatch: the check fails when the client's hash does match. For example,
   * WILDCARD_HASH against existing data gives DataNotStale, so a PUT answers 412, and in
   * doGetIfNoneMatch the same Error gives a 304.
   */
  case class IfNoneMatch(requestHash: String) extends Precondition {

    def verify(stats: NamespaceStats, data: DataSnapshotNode): SideEffect[DataNotStale] = {
      val serverHash =
        if (data == SnapshotNullNode) HASH_OF_NULL
        else stats.timeTransactionsHash(true, data.hash())

      if (isSpecialMatchCase(requestHash, data) || (requestHash == serverHash)) {
        Error(DataNotStale(data))
      } else SideEffect.SUCCESS
    }

  }

}
