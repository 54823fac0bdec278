/*
 * Holds constants for a custom header name and a streaming media type.
 */
package com.firebase.server.rest

object CustomHttpHeaders {
  final val SELECT_RULESET_LABEL: String = "X-Firebase-Ruleset-Label"
  /**
   * Server-Sent Events media type, matched against a request's Accept value.
   */
  final val REST_STREAMING_ACCEPT_HEADER: String = "text/event-stream"
}
