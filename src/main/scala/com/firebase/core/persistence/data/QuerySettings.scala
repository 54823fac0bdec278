/*
 * Holds the limits and switches for a read or query as an immutable case class with defaults. The
 * companion adds presets, each built by overriding a few fields of the defaults, and maps a write
 * size tier to a document cap. Callers take DEFAULT or a preset and change fields with copy.
 */
package com.firebase.core.persistence.data

import com.firebase.core.metadata.WriteSizeLimit
import QuerySettings._
import com.firebase.core.util.CurrentOperationInfo
import com.firebase.util.misc.ShutdownFlag
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._

/**
 * Duration defaults are stored as plain milliseconds: 500 for long tree reads, 10000 for flagging
 * queries and deletes. The abort threshold uses MAX_QUERY_TIMEOUT through the companion import.
 */
case class QuerySettings(fbkvQueryDocLimit: Int = 10000,
                         fbkvQuerySizeLimit: Option[Long] = Some(100000000),
                         longReadTreeThresholdMs: Long = 500.milliseconds.toMillis,
                         flagQueryThresholdMs: Long = 10.seconds.toMillis,
                         flagDeleteThresholdMs: Long = 10.seconds.toMillis,
                         maxNodesToRead: Long = 75000000,
                         maxJsonBytesAllowed: Option[Long] = None,
                         abortQueryThresholdMs: Long = MAX_QUERY_TIMEOUT.toMillis,
                         fullToPartialQueryThresholdDocs: Long = 1000,
                         fullToKeyIndexQueryThresholdDocs: Long = 500,
                         findSubtreesChunkSize: Int = 4000,
                         isForge: Boolean = false,
                         maxDocThreshold: Option[Long] = None,
                         shutdownFlag: ShutdownFlag = ShutdownFlag.NEVER,
                         isPrefetch: Boolean = false,
                         opInfo: Option[CurrentOperationInfo] = None,
                         parallelism: Option[ParallelismSettings] = None,
                         loadAll: Boolean = false)
  extends {
}

object QuerySettings {
  /**
   * These are the document caps that getMaxDocThreshold returns, rising from 2000 to 120000 with
   * tier size.
   */
  val TINY_MAX_DOC_WRITE: Long = 2000
  val SMALL_MAX_DOC_WRITE: Long = 20000
  val MEDIUM_MAX_DOC_WRITE: Long = 60000
  val LARGE_MAX_DOC_WRITE: Long = 120000

  /**
   * This becomes the default abortQueryThresholdMs of 900000 ms.
   */
  val MAX_QUERY_TIMEOUT: FiniteDuration = 15.minutes
  val DEFAULT = QuerySettings()
  /**
   * Only the JSON byte cap changes here, to Some(2147483647); every other field keeps its default.
   */
  val FULL_READ = QuerySettings(maxJsonBytesAllowed = Some(Int.MaxValue.toLong))
  private val KEYS = QuerySettings(abortQueryThresholdMs = 5.seconds.toMillis)
  /**
   * 30 * 1000 gives a 30000 node read cap and a 5000 ms abort, with isForge set.
   */
  val FORGE = QuerySettings(maxNodesToRead = 30 * 1000,
    abortQueryThresholdMs = 5.seconds.toMillis,
    isForge = true)

  /**
   * When and where a read may split its work across threads.
   */
  case class ParallelismSettings(minItemsForParallelism: Int,
                                 minTreeVisitsForParallelism: Int,
                                 minSizeForChildParallelism: Int,
                                 parallelExecutionContext: ExecutionContext)

  private val longCountThresholdMs: Long = 250
  private val QUERY_LIMIT_THRESHOLD: Int = 50

  /**
   * A tier gives its fixed cap, so Medium gives Some(60000), while Unlimited gives None. A tier
   * with no case here throws a MatchError at runtime.
   */
  def getMaxDocThreshold(maxDocDelete: WriteSizeLimit): Option[Long] =
    maxDocDelete match {
      case WriteSizeLimit.Tiny => Some(QuerySettings.TINY_MAX_DOC_WRITE)
      case WriteSizeLimit.Small => Some(QuerySettings.SMALL_MAX_DOC_WRITE)
      case WriteSizeLimit.Medium => Some(QuerySettings.MEDIUM_MAX_DOC_WRITE)
      case WriteSizeLimit.Large => Some(QuerySettings.LARGE_MAX_DOC_WRITE)
      case WriteSizeLimit.Unlimited => None
    }
}
