/*
 * A queued message and its sender; queuedAt, in epoch millis, gives the logged delay.
 */
package com.firebase.core.namespace

import akka.actor.ActorRef

case class ThrottledMessage(sender: ActorRef, message: Any, queuedAt: Long)
