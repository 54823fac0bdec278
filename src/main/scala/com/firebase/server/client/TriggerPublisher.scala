/*
 * Declares an asynchronous publish of a function payload that completes with no value.
 */
package com.firebase.server.client

import com.firebase.core.triggers.Publisher
import com.firebase.util.triggers.FunctionPayload

import scala.concurrent.Future

trait TriggerPublisher extends Publisher {

  def publish(payload: FunctionPayload): Future[Unit]

}
