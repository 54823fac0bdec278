/*
 * Message the sleep timer sends; in Idle the throttler then goes Asleep.
 */
package com.firebase.core.namespace

case object IdleTimeout
