/*
 * Wraps the token string that AppCheck messages carry, as its own type.
 */
package com.firebase.core.namespace

case class RawAppCheckToken(token: String)
