/*
 * Wraps one delivery's shared trigger payload with its project, namespace and topic, and derives
 * event ids by hashing request fields.
 */
package com.firebase.util.triggers

import com.firebase.util.data.HashHelpers

/**
 * A complete function event payload.
 */
case class FunctionPayload (
    projectNumber: String,
    namespace: String,
    topicName: String,
    triggerRequestInfo: FunctionRequestInfo,
    sharedPayload: SharedFunctionPayload) {

  def minPayloadSize: Long = sharedPayload.data.minSize

  def triggerRequestTime = triggerRequestInfo.serverTimestamp

  def debugInfo = s"(ns: $namespace, type: ${sharedPayload.eventType.statsName}, topic: $topicName) "
}

object FunctionPayload {

  /**
   * The parts are joined without separators before hashing, so path "a/" with name "bc" hashes the
   * same as path "a/b" with name "c".
   */
  def eventId(requestInfo: FunctionRequestInfo, path:String, definitionName:String): String =
    HashHelpers.hashString(s"${requestInfo.requestId}${path}${definitionName}")

}
