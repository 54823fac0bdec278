package com.firebase.core.namespace

import akka.actor.{Actor, ActorRef}


import com.firebase.util.logging.Logging

/**
 * The NamespaceActor's handling of the admin, super-user and metadata envelopes: settings, rules,
 * secrets, switches and inspection.
 */
trait AdminBehaviors extends Logging {
  this: Actor with BatchingThrottler =>

  /**
   * Carries out one admin, super-user or metadata envelope and answers its sender.
   */
  protected def handleAdminEnvelope(sender: ActorRef, env: NamespaceEnvelope): Unit =
    sender ! InvalidOperation(s"unsupported operation: ${env.name}")
}
