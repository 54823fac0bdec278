/*
 * A single shared exception instance with no fields; every throw reuses this object.
 */
package com.firebase.core.security

case object CloudResourceManagerPermissionDenied extends Exception
