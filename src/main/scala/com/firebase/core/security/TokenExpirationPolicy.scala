/*
 * Marker trait whose cases computeExpiration turns into an optional expiry timestamp in seconds.
 */
package com.firebase.core.security

trait TokenExpirationPolicy
