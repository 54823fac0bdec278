/*
 * Immutable value pairing a permission name with a resource type string.
 */
package com.firebase.core.security

case class RTDBPermission(name: String, resourceType: String)
