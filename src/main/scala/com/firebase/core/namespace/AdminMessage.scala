/*
 * Namespace messages that mix this in report their stats under MessageNames.Admin unless they
 * override statName.
 */
package com.firebase.core.namespace

trait AdminMessage extends NamespaceMessage { override def statName: MessageName = MessageNames.Admin }
