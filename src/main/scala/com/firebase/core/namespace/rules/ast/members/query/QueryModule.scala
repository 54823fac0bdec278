/*
 * Declares an empty object in this package with no members.
 */
package com.firebase.core.namespace.rules.ast.members.query

object QueryModule
