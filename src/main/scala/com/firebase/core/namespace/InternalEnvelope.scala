/*
 * Wraps an InternalMessage in a namespace envelope with the internal name prefix and the shared
 * internal timeout.
 */
package com.firebase.core.namespace

import akka.actor.NotInfluenceReceiveTimeout

import scala.concurrent.duration._

/**
 * Delivering this envelope does not reset the receiving actor's receive timeout.
 */
case class InternalEnvelope(message: InternalMessage)
  extends NamespaceEnvelope with NotInfluenceReceiveTimeout {

  override def namePrefix: String = "internal"

  override val timeout: FiniteDuration = NamespaceEnvelope.INTERNAL_TIMEOUT

}
