package com.firebase.core.namespace

/**
 * The messages that the Shutdown Behaviour can respond to
 */
trait ShutdownNamespaceMessage extends SuperUserMessage
