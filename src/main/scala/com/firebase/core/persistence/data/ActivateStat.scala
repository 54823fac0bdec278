/*
 * Pairs two millisecond figures, the value LeaseChecker.activate completes with.
 */
package com.firebase.core.persistence.data

case class ActivateStat(initMs: Long, leaseLeftMs: Long)
