/*
 * Cache size limit exceeded; classed as a ResourceExceededException with a fixed message.
 */
package com.firebase.core.persistence

case class CacheSizeExceededException() extends RuntimeException("Database cache size limit has been exceeded.") with ResourceExceededException
