/*
 * Holds a suspended Get with its credentials, reported under the Get message name.
 */
package com.firebase.core.namespace

case class SuspendedGet(msg: Get, creds: SuspendedQueryCredentials) extends SuspendedMessage with Suspendable {
  override def statName: MessageName = MessageNames.Get
  override def name: String = MessageNames.Get.toString
}
