/*
 * Sent every second while Active to replenish the token pool.
 */
package com.firebase.core.namespace

case object TokenTick
