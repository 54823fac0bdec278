/*
 * Turns an asynchronous upstream function into one that sends each argument, as a Request, to a
 * named actor built from ConcurrentTaskProcessingActor props with the configured queue factory and
 * serializers.
 */
package com.firebase.core.persistence.service

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.Success

object DurableService {

  private val trivialSerializer: DurableSerializers[Array[Byte]] = DurableSerializers[Array[Byte]](x => Success(x), x => Success(x))

  def wrap[Argument](config: DurabilityConfig, serializers: DurableSerializers[Argument], upstream: Argument => Future[Unit])(implicit ec: ExecutionContext): Argument => Future[Unit] = {
    // Lower and upper concurrency bounds are both maxConcurrentUpstreamRequests, so 4 gives the
    // fixed range 4 to 4.
    val props = ConcurrentTaskProcessingActor.props[Argument](
      request => upstream(request)
      , config.queueFactory
      , config.maxConcurrentUpstreamRequests to config.maxConcurrentUpstreamRequests
    )(serializers)
    // Akka rejects a duplicate name within the system, so each wrap call needs its own
    // config.name.
    val wrapperActor = config.system.actorOf(props, config.name)

    msg =>
      {
        val req = ConcurrentTaskProcessingActor.Request(msg)

        wrapperActor ! req

        req.done.future
      }
  }
}
