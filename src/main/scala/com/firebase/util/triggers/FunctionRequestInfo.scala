/*
 * Carries the server timestamp and request id of one trigger request.
 */
package com.firebase.util.triggers

import com.firebase.util.data.RequestContext

case class FunctionRequestInfo(serverTimestamp: Long, requestId: String)
object FunctionRequestInfo {
  /**
   * Copies timestampMs into serverTimestamp, so that field holds milliseconds.
   */
  def apply(requestContext: RequestContext): FunctionRequestInfo = {
    FunctionRequestInfo(requestContext.timestampMs, requestContext.requestId)
  }
}
