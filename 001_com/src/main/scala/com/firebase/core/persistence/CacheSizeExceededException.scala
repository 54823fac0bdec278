/*
 * Unchecked ResourceExceededException with a fixed message about the cache size limit.
 */
package com.firebase.core.persistence

case class CacheSizeExceededException() extends RuntimeException("Database cache size limit has been exceeded.") with ResourceExceededException
