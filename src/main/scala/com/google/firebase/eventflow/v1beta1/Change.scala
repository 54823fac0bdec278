package com.google.firebase.eventflow.v1beta1

/**
 * One change to a project's function triggers, as carried by ChangeFunctionTriggers.
 */
trait Change
