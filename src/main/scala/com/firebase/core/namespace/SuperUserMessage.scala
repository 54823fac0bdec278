/*
 * Namespace messages that mix this in report their stats under MessageNames.SuperUser unless they
 * override statName.
 */
package com.firebase.core.namespace

trait SuperUserMessage extends NamespaceMessage { override def statName: MessageName = MessageNames.SuperUser }
