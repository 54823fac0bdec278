/*
 * States of the throttler FSM; Asleep is entered only from Idle.
 */
package com.firebase.core.namespace

abstract class ThrottleState
case object Asleep extends ThrottleState
