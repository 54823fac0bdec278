/*
 * Carries per-request metadata: a timestamp, an id made lazily when none is given, the protocol, a
 * prefetch flag and a mutable buffer of rule results.
 */
package com.firebase.util.data

import com.firebase.util.misc.Protocol

import scala.collection.mutable.ListBuffer

case class RequestContext(timestampMs: Long = System.currentTimeMillis,
                          private val maybeRequestId: Option[String] = None,
                          private val ruleResults: ListBuffer[RuleResult] =
                            new ListBuffer[RuleResult](),
                          protocol: Protocol = Protocol.Unspecified,
                          isPrefetch: Boolean = false) {
  /**
   * This is lazy, so the random UUID is fixed on first access and later reads return the same id.
   */
  lazy val requestId = maybeRequestId getOrElse java.util.UUID.randomUUID.toString

  def addRuleResult(r: RuleResult): Unit = {
    ruleResults += r
  }

  /**
   * The copy gets a new buffer, so the original keeps its results, whereas a plain copy() would
   * share one buffer between both.
   */
  def resetRuleResults(): RequestContext = {
    copy(ruleResults = new ListBuffer[RuleResult]())
  }

  def getRuleResults(): Seq[RuleResult] = ruleResults.toSeq
}

object RequestContext {
  def TODO = RequestContext()

  def withPrefetch(): RequestContext =
    RequestContext(
      isPrefetch = true
    )

  def withProtocol(protocol: Protocol): RequestContext =
    RequestContext(
      protocol = protocol
    )
}
