package com.firebase.core.namespace

import com.firebase.core.metadata.RulesetSource

/**
 * Unlike SuspendedListen, this keeps the query credentials alongside the message.
 */
case class SuspendedGet(msg: Get, creds: SuspendedQueryCredentials) extends SuspendedMessage with Suspendable {
  override def statName: MessageName = MessageNames.Get
  override def name: RulesetSource = MessageNames.Get.toString
}
