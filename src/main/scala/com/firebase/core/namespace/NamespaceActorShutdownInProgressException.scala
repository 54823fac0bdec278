/*
 * Signals that namespace lookups were refused because shutdown has begun.
 */
package com.firebase.core.namespace

class NamespaceActorShutdownInProgressException
  extends Exception("Namespace actor shutdown is in progress.")
