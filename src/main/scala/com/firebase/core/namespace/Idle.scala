/*
 * Declares Idle as a singleton case object of type ThrottleState.
 */
package com.firebase.core.namespace

case object Idle extends ThrottleState
