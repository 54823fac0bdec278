/*
 * A single shared RuntimeException instance, so every throw reuses one stack trace.
 */
package com.firebase.core.persistence

object MissingRoutingConfigException extends RuntimeException
