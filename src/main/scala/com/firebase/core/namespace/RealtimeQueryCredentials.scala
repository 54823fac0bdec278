/*
 * Singleton credentials object that takes all of its behavior unchanged from
 * SuspendedQueryCredentials.
 */
package com.firebase.core.namespace

object RealtimeQueryCredentials extends SuspendedQueryCredentials
