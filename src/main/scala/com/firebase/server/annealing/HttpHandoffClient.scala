/*
 * Sends a handoff signal request to a host's management port over HTTP and decodes the reply.
 * sendBatch puts a time limit on send. send renders the request as JSON, POSTs it with the cluster
 * version header and parses a 200 reply.
 */
package com.firebase.server.annealing

import java.net.URI

import com.firebase.core.namespace.annealing.{AnnealingSystem, HandoffClient, HandoffSignalRequest, HandoffSignalResponse}
import com.firebase.core.util.{HostInfo, Hostname}
import com.firebase.server.client.HttpClient
import com.firebase.server.networking.BufferRenderable
import com.firebase.server.response.messages.CustomHeaders
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.misc.FeatureFlags
import com.firebase.util.timers.TaskScheduler
import io.netty.buffer.UnpooledByteBufAllocator
import io.netty.handler.codec.http.{HttpMethod, HttpResponseStatus}
import io.netty.util.CharsetUtil

import scala.concurrent.{ExecutionContext, Future, TimeoutException}
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

class HttpHandoffClient(httpClient      : HttpClient,
                   annealingSys    : AnnealingSystem,
                   hostInfo        : HostInfo,
                   managementPort  : Int) extends HandoffClient {
  /**
   * This implicit context runs the flatMap in send on the HTTP client's own context.
   */
  implicit val context: ExecutionContext = httpClient.context

  private val renderable = new BufferRenderable(UnpooledByteBufAllocator.DEFAULT)

  override def sendBatch(nss: Hostname, req: HandoffSignalRequest): Future[HandoffSignalResponse] = {
    // The limit is twice the flag value, e.g. a flag of 5 gives a 10 second timeout.
    val timeoutSec = FeatureFlags.HandoffTimeoutSeconds.value * 2L

    TaskScheduler.timeout(
      send(nss, req),
      new TimeoutException(s"handoff signals timed out after ${timeoutSec}s"),

      timeoutSec.seconds)
  }

  /**
   * If rendering to JSON fails, the returned future fails and no request is sent.
   */
  def send(nss: Hostname, req: HandoffSignalRequest): Future[HandoffSignalResponse] = JSONEncoder.RAW.renderTo(req)(renderable) match {
    case Failure(e) => Future.failed(e)
    case Success(body) =>
      val qual = hostInfo.domainInfo.qualifyInternal(nss)
      // We need to strip off the namespace here.
      val fqdn = qual.copy(maybePort = None).domainName
      val path = "handoffSignal"

      val endpoint = new URI(s"http://$fqdn:$managementPort/$path")
      val headers = Map(CustomHeaders.X_FIREBASE_CLUSTER_VERSION -> annealingSys.version.toString)
      val request = httpClient.newRequest(endpoint, HttpMethod.POST, body, headers)

      httpClient.send(endpoint, request).flatMap { resp =>
        Future.fromTry {
          // Only a 200 status is decoded. Any other status fails with the whole response in the
          // message. A body that cannot be decoded or parsed also fails the future.
          if (resp.getStatus == HttpResponseStatus.OK) {
            Try {resp.content().toString(CharsetUtil.UTF_8)} flatMap { JSONEncoder.RAW.parse[HandoffSignalResponse](_) }
          } else {
            Failure(new RuntimeException(s"Non-200 server response\n$resp"))
          }
        }
      }
  }
}
