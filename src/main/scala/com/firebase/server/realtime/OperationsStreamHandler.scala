/*
 * Streams profiler operation logs to an HTTP client as named events ("open", "log" and "close"),
 * and extends the shared JSON encoder so it can render queries inside those logs. On init, the
 * handler registers a listener with the namespace profiler. A ProfilerClient reply sets up a
 * disconnect hook, while a wrong-server result, a visible failure or any other error produces a
 * redirect, a rendered error or a 500 response instead. The listener then turns each outbound
 * message into an event, encoding operation logs with ENCODER, whose module plugs in the query
 * serializer.
 */
package com.firebase.server.realtime

import com.firebase.core.NamespaceBundle
import com.firebase.core.namespace._
import com.firebase.core.namespace.profiler._
import com.firebase.core.util.{ClientInfo, UserAgentSummaryModule}
import com.firebase.server.http.{HttpErrorEncoder, HttpRequestParameters}
import com.firebase.server.protocol.{VisibleOperationFailureException, WrongServerException}
import com.firebase.server.rest._
import com.firebase.util.collections.path.{Path, PathHelpers}
import com.firebase.util.data.{
  KeyIndex, PathedIndex, PriorityIndex, Query,
  ValueIndex, DataSnapshotNode
}
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.misc.StringHelpers.possiblyTruncate1k
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.ser.Serializers
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.module.scala.JacksonModule
import io.netty.channel.{ChannelHandlerContext, ChannelFutureListener}

import scala.concurrent.{Future, ExecutionContext}
import scala.util.{Failure, Success}

object OperationsStreamHandler {

  object ProfilerQuerySerializerResolver extends Serializers.Base {
    private val QUERY: Class[Query[_]] = classOf[Query[_]]

    override def findSerializer(config: SerializationConfig, `type`: JavaType, beanDesc: BeanDescription): JsonSerializer[_] =
      // Returning null tells Jackson this resolver has no serializer for the type, so other
      // serializers are consulted; isAssignableFrom makes any subclass of Query match.
      if (!QUERY.isAssignableFrom(`type`.getRawClass)) null else ProfilerQuerySerializer
  }

  object ProfilerQuerySerializer extends StdSerializer[Query[_]](classOf[Query[_]]) {

    override def serialize(value: Query[_], gen: JsonGenerator, provider: SerializerProvider) {
      gen.writeStartObject()
      // The built-in indexes get fixed $-prefixed names, and a pathed index writes its own path
      // string.
      val orderBy: String = value.index match {
        case KeyIndex => "$key"
        case PriorityIndex => "$priority"
        case ValueIndex => "$value"
        case idx: PathedIndex => idx.path.toPathString
      }
      gen.writeFieldName("orderBy")
      gen.writeString(orderBy)
      // A limit is written only when present, and startRight picks its direction: a limit of 10
      // with startRight true writes "limitToLast": 10.
      if (value.limit.isDefined) {
        if (value.startRight) {
          gen.writeFieldName("limitToLast")
        } else {
          gen.writeFieldName("limitToFirst")
        }
        gen.writeNumber(value.limit.get)
      }

      // An equality query writes only equalTo, taken from the start value. Otherwise, each bound
      // is written only when it differs from the index's min or max, so an unbounded side is left
      // out. Inclusive bounds use startAt or endAt, and exclusive bounds use startAfter or
      // endBefore.
      if (value.isEquality) {
        serializeIndexValue(gen, provider, "equalTo", value.renderStartValue)
      } else {
        if (value.startBound.indexValue != value.index.minValue) {
          serializeIndexValue(gen, provider,
            if (value.startBound.isInclusive) "startAt" else "startAfter",
            value.renderStartValue)
        }
        if (value.endBound.indexValue != value.index.maxValue) {
          serializeIndexValue(gen, provider,
            if (value.endBound.isInclusive) "endAt" else "endBefore",
            value.renderEndValue)
        }
      }
      gen.writeEndObject()
    }

    // A bound with both value and key is written as two fields, "<name>Value" and "<name>Key"
    private def serializeIndexValue(gen: JsonGenerator, provider: SerializerProvider, name: String,
                                    postValueAndKey: (Option[DataSnapshotNode], Option[String])): Unit = {
      // A lone value or a lone key is written under the plain name, and a bound with neither adds
      // no field. In the paired case, the key is written as a raw string rather than through the
      // provider.
      postValueAndKey match {
        case (Some(postValue), None) =>
          gen.writeFieldName(name)
          provider.defaultSerializeValue(postValue, gen)
        case (None, Some(postKey)) =>
          gen.writeFieldName(name)
          provider.defaultSerializeValue(postKey, gen)
        case (Some(postValue), Some(postKey)) =>
          gen.writeFieldName(name + "Value")
          provider.defaultSerializeValue(postValue, gen)
          gen.writeFieldName(name + "Key")
          gen.writeString(postKey)
        case (None, None) => // no-op
      }
    }
  }

  /**
   * The initializer adds the resolver, so any encoder built with this module consults it for Query
   * types.
   */
  object ProfilerQueryModule extends Module with JacksonModule {
    this += {
      _.addSerializers(ProfilerQuerySerializerResolver)
    }
  }

  /**
   * A single encoder is built once and shared by every handler instance.
   */
  val ENCODER = JSONEncoder(extraModules = Set[Module](UserAgentSummaryModule, ProfilerQueryModule))

}

class OperationsStreamHandler(bundle: NamespaceBundle,
                              remoteClientInfo: ClientInfo,
                              path: Path,
                              origin: Option[String],
                              params: HttpRequestParameters,
                              auth: ProfilerAuth)
                             (implicit val executionContext: ExecutionContext)
  extends RestStreamHandler(bundle, remoteClientInfo, origin, params) {

  import com.firebase.server.realtime.OperationsStreamHandler._

  private[this] val encoder = ENCODER

  override protected def init(ctx: ChannelHandlerContext) {
    withRenamedThread(ctx) {
      // The profiler's reply is narrowed to a ProfilerClient. Any other success payload is turned
      // into a failed future, so that onComplete handles every outcome in one place.
      val writeFuture = bundle.profiler(AddProfilerListener(new OperationsListener(ctx), auth)) flatMap {
        case OperationSuccess(pcRef: ProfilerClient) =>
          Future.successful(pcRef)
        case OperationSuccess(data) =>
          // sanity check
          Future.failed(new IllegalArgumentException("Illegal response: " + data))
        case wrongServer: WrongServerResult =>
          Future.failed(WrongServerException(wrongServer.redirectHostname))
        case err: VisibleOperationFailure =>
          Future.failed(VisibleOperationFailureException(err))
      }
      writeFuture onComplete {
        case Success(pcRef) =>
          // Once the client disconnects, streamClosed is called on the profiler client registered
          // above.
          setOnDisconnect(ctx, () => pcRef.streamClosed())
        // Redirects and rendered errors are flushed and then the channel is closed. The final
        // catch-all case also receives the IllegalArgumentException raised above and answers it
        // with a 500.
        case Failure(WrongServerException(moved)) =>
          val resp = streamingRedirectResponse(bundle, moved, path, params)
          ctx.writeAndFlush(resp.response).addListener(ChannelFutureListener.CLOSE)
        case Failure(VisibleOperationFailureException(failure)) =>
          val resp = HttpErrorEncoder.renderError(failure, None, billingHeaders(bundle))
          ctx.writeAndFlush(resp.response).addListener(ChannelFutureListener.CLOSE)
        case Failure(throwable: Throwable) =>
          write500(ctx, throwable)
      }
    }
  }

  private class OperationsListener(ctx: ChannelHandlerContext)
    extends RestStreamListener[OutboundLogMessage](ctx, origin, bundle) {
    override def clientInfo: ClientInfo = remoteClientInfo

    override def send(msg: OutboundLogMessage) {
      withRenamedThread(ctx) {
        msg match {
          case OpenLogListener =>
            // Headers are marked as sent before the first event is queued.
            setHeadersSent()
            queueSendEvent("open", encodeString("null"))
          case log: OperationLog =>
            sendLog(log.operation)
          case StopLogListener =>
            // closeAfter makes the connection end once this final event has been written.
            queueSendEvent("close", encodeString("null"), closeAfter = true)
        }
      }
    }

    def sendLog(op: VisibleProfilerEvent) {
      // If rendering fails, the operation text is truncated for the log and the channel is closed,
      // so no event is sent for that operation.
      encoder.renderTo(op)(renderable) match {
        case Success(encoded) =>
          queueSendEvent("log", encoded)
        case Failure(t) =>
          val trimmed = possiblyTruncate1k(op.toString)
          error("Namespace: " + bundle.ns + ", failed to render msg: " + trimmed, t)
          ctx.close()
      }
    }
  }

}
