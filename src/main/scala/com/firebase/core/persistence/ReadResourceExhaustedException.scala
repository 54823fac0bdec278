package com.firebase.core.persistence

/**
 * Marker for read-side limits; the exceptions mixing it in supply their own messages.
 */
trait ReadResourceExhaustedException extends ResourceExceededException
