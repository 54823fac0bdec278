/*
 * Value pairing a SharedFunctionPayload with a domain string, compared by field.
 */
package com.firebase.util.triggers

case class EventFlowPayload(sharedPayload: SharedFunctionPayload, domain: String)
