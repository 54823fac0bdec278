/*
 * Declares an empty marker trait with no members, for other types to mix in.
 */
package com.firebase.core.namespace

trait SuspendedQueryCredentials
