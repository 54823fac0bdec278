/*
 * Sends database trigger payloads to a local functions emulator as HTTP POST requests. publish
 * turns the payload into a Pubsub message with the shared formatter and takes the trigger id from
 * the topic name. A topic name that does not match fails the future at once. Otherwise the send is
 * queued on the event loop group, and the returned future follows a promise that the HTTP client's
 * result completes.
 */
package com.firebase.server.client

import com.firebase.core.stats.NamespaceStats
import com.firebase.core.triggers.Publisher
import com.firebase.server.response.messages.ContentTypes
import com.firebase.server.router.NettyExecutionContext
import com.firebase.util.logging.Logging
import com.firebase.util.result.{Error, Result, Value}
import com.firebase.util.triggers.FunctionPayload
import com.firebase.util.triggers.format.PubsubApi.PubsubMessage
import com.firebase.util.triggers.format.TriggerFormatter
import io.netty.buffer.Unpooled
import io.netty.channel.EventLoopGroup
import io.netty.handler.codec.http.HttpMethod

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success}

object GCFEmulatorPublisher extends Logging {
  def create(httpBesieger: HttpBesieger, eventLoopGroup: EventLoopGroup): Publisher = {
    new GCFEmulatorPublisher(httpBesieger, eventLoopGroup)
  }

  def factory(httpBesieger: HttpBesieger, eventLoopGroup: EventLoopGroup): Publisher.Factory = _ => create(httpBesieger, eventLoopGroup)

  /**
   * The segments may be empty but may not hold slashes: "projects/p/topics/t" yields "t",
   * "projects/p/topics/" yields an empty id, and "projects/p/topics/a/b" is an Error.
   */
  private val triggerIdPattern = "^projects/[^/]*/topics/([^/]*)$".r
  def parseTriggerId(name: String): Result[String, String] = {
    name match {
      case triggerIdPattern(triggerId) => Value(triggerId)
      case _ => Error("Unable to parse trigger id from " + name)
    }
  }

  val FORMATTER = new TriggerFormatter(
    "firebasedatabase.googleapis.com",
    "localhost",
    "us-central1")
}

/**
  * A google cloud functions publisher that publishes to the cloud function emulator.
  */
class GCFEmulatorPublisher(httpClient: HttpBesieger, eventLoopGroup: EventLoopGroup)
  extends Publisher
  with Logging {

  final implicit private val context: ExecutionContext = NettyExecutionContext.eventLoopToExecutionContext(eventLoopGroup)

  override def publish(payload: FunctionPayload, stats: Option[NamespaceStats]): Future[Unit] = {
    // The message is formatted before the topic is parsed, but a formatting failure only reaches
    // the caller when the trigger id parses.
    val msg = GCFEmulatorPublisher.FORMATTER.payload(payload)
    GCFEmulatorPublisher.parseTriggerId(payload.topicName) match {
      case Value(triggerId) =>
        Future.fromTry(msg).flatMap(m => sendInEventLoop(payload.namespace, triggerId, m))
      case Error(matchError) => Future.failed(new IllegalArgumentException(matchError))
    }
  }

  private[this] def sendInEventLoop(namespace: String, triggerId: String, msg: PubsubMessage): Future[Unit] = {
    val p = Promise[Unit]
    // The promise is handed to the queued task, so the caller gets a future before the request is
    // even built.
    eventLoopGroup.execute { () => sendToFunctionsEmulator(p, namespace, triggerId, msg) }
    p.future
  }

  private[this] def sendToFunctionsEmulator(promise: Promise[Unit], namespace: String, triggerId: String, msg: PubsubMessage): Unit = {
    // Adding with + replaces any Content-Type already in the attributes, so the body is always
    // labelled JSON.
    val headers = msg.attributes + ("Content-Type" -> ContentTypes.JSON)
    val request = httpClient.newRequest(
      s"/functions/projects/$namespace/triggers/$triggerId",
      HttpMethod.POST,
      Unpooled.copiedBuffer(msg.data),
      headers)
    httpClient.send(request).onComplete({
      // Any response, whatever its status, completes the promise successfully; only a failed send
      // fails it.
      case Success(resp) => promise.success(Unit)
      case Failure(e) =>
        error(s"$namespace failed to publish trigger to functions emulator with exception", e)
        promise.failure(e)
    })
  }
}
