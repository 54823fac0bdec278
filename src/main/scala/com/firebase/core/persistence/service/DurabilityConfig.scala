/*
 * Settings for one durable wrapper: actor system, timeout, actor name, queue factory and
 * concurrency limit.
 */
package com.firebase.core.persistence.service

import akka.actor.ActorSystem
import akka.util.Timeout

case class DurabilityConfig(
  system: ActorSystem,
  timeout: Timeout,
  name: String,
  queueFactory: DurableQueueFactory,
  maxConcurrentUpstreamRequests: Int)
