/*
 * Constant size, depth and length caps for nodes, documents, paths and outgoing payloads.
 */
package com.firebase.util.validate

import com.firebase.util.misc.FeatureFlags
import com.twitter.conversions.StorageUnitOps._

object ValidateLimits {
  final val MAX_NODE_SIZE = 10.megabytes.bytes
  final val MAX_DOCUMENT_SIZE = 16.megabytes.bytes - 1.kilobyte.bytes
  final val MAX_PATH_DEPTH: Int = 32
  /**
   * One more than the maximum depth, so 33 for a depth of 32.
   */
  final val PATH_ARRAY_LENGTH: Int = MAX_PATH_DEPTH + 1
  final val MAX_PATH_LENGTH_BYTES: Int = 768
  final val MAX_OUTGOING_PAYLOAD_SIZE = 512.megabytes.bytes.toInt
  /**
   * Re-reads the feature flag on every call and gives None while it is off.
   */
  final def maxEncodingSize = Some(MAX_OUTGOING_PAYLOAD_SIZE).filter(_ => FeatureFlags.LimitPayloadSize.value)

}
