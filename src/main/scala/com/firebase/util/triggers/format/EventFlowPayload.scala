/*
 * Wraps a shared function payload together with a domain string.
 */
package com.firebase.util.triggers.format

import com.firebase.util.triggers.SharedFunctionPayload

case class EventFlowPayload(sharedPayload: SharedFunctionPayload,
                       domain: String)
