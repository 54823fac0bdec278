/*
 * Empty object whose type is the receiver HttpMembers binds encodeURL to.
 */
package com.firebase.core.namespace.rules.ast.members.http

object Http {
}
