package com.firebase.core.namespace

/**
 * Marker for super-user messages that do not require a lease permit
 */
trait LeaseExemptedSuperUserMessage extends SuperUserMessage
