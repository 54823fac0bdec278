/*
 * A namespace message is wrapped with a name prefix, a creation time and a timeout, which together
 * give its expiry and staleness checks. Jackson picks the subtype by "type" and skips the derived
 * timing properties.
 */
package com.firebase.core.namespace

import com.fasterxml.jackson.annotation._

import scala.concurrent.duration._

/**
  * Wraps a namespace message together with its creation time and timeout.
  */
@JsonIgnoreProperties(Array(
  "creationTimeMillis",
  "timeout",
  "deadline",
  "stale",
  "expired"))
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(Array(
  new JsonSubTypes.Type(value = classOf[DataRequestEnvelope], name = "dataRequestEnvelope"),
  new JsonSubTypes.Type(value = classOf[PersistentClientEnvelope], name = "persistentClientEnvelope"),
  new JsonSubTypes.Type(value = classOf[AdminEnvelope], name = "adminEnvelope"),
  new JsonSubTypes.Type(value = classOf[SuperUserEnvelope], name = "superUserEnvelope"),
  new JsonSubTypes.Type(value = classOf[InternalEnvelope], name = "internalEnvelope"),
  new JsonSubTypes.Type(value = classOf[MetadataEnvelope], name = "metadataEnvelope")
))
trait NamespaceEnvelope {
  val message: NamespaceMessage

  // prefix prepended to the message name
  def namePrefix: String

  def name: String = {
    s"${namePrefix}_${message.name}"
  }

  /**
   * The time is taken when the envelope object is built, and Jackson ignores it, so a deserialized
   * envelope counts from the moment it was deserialized.
   */
  val creationTimeMillis = System.currentTimeMillis()
  val timeout: FiniteDuration = NamespaceEnvelope.DEFAULT_TIMEOUT

  def isExpired: Boolean = {
    // With the default of 30 minutes (1,800,000 ms), an envelope expires 1,800,000 ms after
    // creation.
    System.currentTimeMillis >= (creationTimeMillis + timeout.toMillis)
  }

  /**
   * Staleness comes earlier than expiry: for 30 minutes it starts at 1,620,000 ms, which is 27
   * minutes.
   */
  def isStale: Boolean = {
    // 90% of timeout
    System.currentTimeMillis >= (creationTimeMillis + (timeout.toMillis * 0.9))
  }
}

object NamespaceEnvelope {
  final val DEFAULT_TIMEOUT: FiniteDuration = 30.minutes
  final val SUPER_USER_TIMEOUT: FiniteDuration = 2.minutes
  final val INTERNAL_TIMEOUT: FiniteDuration = 1.days
  /**
   * This checks only the message's type and ignores the envelope's own timing.
   */
  def isSuspendable(env: NamespaceEnvelope): Boolean =
    env.message.isInstanceOf[Suspendable]
}
