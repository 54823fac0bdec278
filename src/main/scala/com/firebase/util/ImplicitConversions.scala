package com.firebase.util

/**
 * Home of implicit conversions shared across packages; importing its members brings them into
 * scope.
 */
object ImplicitConversions
