/*
 * Declares the server's tunable feature flags as case objects, each typed by its flag class and
 * given a built-in default, and gathers them in one private sequence. fromMap passes a string map
 * of settings through that sequence so each listed flag reads its own entry. summary reports each
 * listed flag's name with its current value. A flag declared here but left out of the sequence is
 * neither read nor reported.
 */
package com.firebase.util.misc

import scala.concurrent.duration._
import FeatureFlag._
import com.firebase.util.collections.map.FbMap

object FeatureFlags extends com.firebase.macros.Enumerator[FeatureFlag[_]] {

  import com.twitter.conversions.StorageUnitOps._

  case object BigMapThreshold extends IntFlag(FbMap.DEFAULT_TREE_TO_BIG_ARRAYMAP_SIZE_THRESHOLD)

  case object BlacklistLocations extends BooleanFlag(true)

  /**
   * The twitter storage conversions use binary units, so 600 megabytes is 600 × 1024 × 1024 =
   * 629,145,600 bytes.
   */
  case object DefaultEventBytesRateLimit extends LongFlag(600L.megabytes.bytes)

  /**
   * 40 gigabytes is 42,949,672,960 bytes, which exceeds Int range, so this default needs a
   * LongFlag.
   */
  case object DefaultMaxDataCacheSize extends LongFlag(40L.gigabytes.bytes)

  case object DefaultReadConcurrency extends LongFlag(4)

  case object FbkvQueryBatching extends BooleanFlag(true)

  case object FbkvOnDisconnectShadowMode extends BooleanFlag(false)

  /**
   * Durations are stored as plain numbers: 120.seconds.toSeconds is just 120, so the unit is
   * carried only by the flag name.
   */
  case object FbkvRpcTimeoutSeconds extends LongFlag(120.seconds.toSeconds)

  case object FbkvShadowModeStopDelaySeconds extends LongFlag(1.seconds.toSeconds)

  case object FbkvStartupTimeoutSeconds extends LongFlag(15.seconds.toSeconds)

  case object FbkvMaxPerNamespaceBackgroundTasks extends IntFlag(100 * 1000)

  case object FbkvMaxPerServerBackgroundTasks extends IntFlag(1 * 1000 * 1000)

  case object FbkvBufferStreamedWrites extends BooleanFlag(true)

  case object FbkvOperationsReplayLog extends BooleanFlag(false)

  case object FbkvAlwaysLatestPublished extends BooleanFlag(true)

  case object GracePeriodDurationHours extends IntFlag(72)

  case object LimitPayloadSize extends BooleanFlag(true)

  case object LogCompactions extends BooleanFlag(true)

  case object NamespaceActorBatchSize extends IntFlag(40)

  case object ResponseRateLowWatermark extends LongFlag(50.thousand)

  case object ResponseRateHighWatermark extends LongFlag(100.thousand)

  /**
   * 1 gigabyte is 1,073,741,824 bytes, and toInt keeps it intact because it is below Int.MaxValue
   * of 2,147,483,647.
   */
  case object MaxPendingWebsocketBytes extends IntFlag(1.gigabyte.bytes.toInt)

  case object MaxReadConcurrency extends LongFlag(16)

  case object ParallelFindSubtrees extends BooleanFlag(true)

  case object ParallelIndexReads extends BooleanFlag(true)

  case object DisableTriggers extends BooleanFlag(true)

  case object DisableCompactions extends BooleanFlag(false)

  case object DisableDomainCheck extends BooleanFlag(false)

  case object TriggersMaxServerThreadCount extends IntFlag(20)

  case object TriggersDefinitonUseStubby extends BooleanFlag(false)

  case object TriggersDurable extends BooleanFlag(false)

  case object TriggersMaxPayloadSize extends IntFlag(1.megabyte.bytes.toInt)

  case object TriggersMaxPayloadsPerWrite extends IntFlag(1.thousand.toInt)

  case object TriggersMaxRetries extends IntFlag(10)

  case object TriggersEventLog extends BooleanFlag(false)

  case object IsEmulator extends BooleanFlag(false)

  case object EnableScheduling extends BooleanFlag(false)

  case object AppCheckEnabled extends BooleanFlag(false)

  case object CloudLoggingEnabled extends BooleanFlag(false)

  case object RulesValidateChildPaths extends BooleanFlag(false)

  case object NamespaceActorSerialBatchSize extends IntFlag(40)

  case object NamespaceActorReadBatchSize extends IntFlag(40)

  case object NamespaceActorWriteBatchSize extends IntFlag(40)

  /**
   * One minute becomes 60,000 milliseconds, held in an IntFlag.
   */
  case object FbkvLeaseLengthMillis extends IntFlag(1.minute.toMillis.toInt)

  case object FbkvActivationTimeoutSeconds extends LongFlag(60.seconds.toSeconds)

  /**
   * The handoff timer waits this long; HTTP handoff requests wait twice as long.
   */
  case object HandoffTimeoutSeconds extends LongFlag(15.seconds.toSeconds)

  /**
   * 72 hours is 259,200,000 milliseconds, the same span that GracePeriodDurationHours holds as 72
   * in hours.
   */
  case object RegionMigrationGracePeriodMills extends LongFlag(72.hours.toMillis)

  /**
   * The order here differs from declaration order and only sets the order in which fromMap reads
   * flags and summary walks them; a new flag must be added here to be read or reported.
   */
  private val all: Seq[FeatureFlag[_]] = IndexedSeq(
    FbkvMaxPerNamespaceBackgroundTasks,
    MaxPendingWebsocketBytes,
    DisableTriggers,
    DisableDomainCheck,
    BlacklistLocations,
    ResponseRateLowWatermark,
    FbkvQueryBatching,
    TriggersMaxPayloadSize,
    FbkvRpcTimeoutSeconds,
    TriggersMaxRetries,
    LimitPayloadSize,
    TriggersMaxPayloadsPerWrite,
    FbkvMaxPerServerBackgroundTasks,
    ParallelIndexReads,
    TriggersMaxServerThreadCount,
    ResponseRateHighWatermark,
    DefaultReadConcurrency,
    BigMapThreshold,
    GracePeriodDurationHours,
    NamespaceActorBatchSize,
    ParallelFindSubtrees,
    MaxReadConcurrency,
    TriggersEventLog,
    TriggersDefinitonUseStubby,
    FbkvStartupTimeoutSeconds,
    FbkvOperationsReplayLog,
    FbkvOnDisconnectShadowMode,
    FbkvBufferStreamedWrites,
    DefaultMaxDataCacheSize,
    FbkvAlwaysLatestPublished,
    TriggersDurable,
    FbkvShadowModeStopDelaySeconds,
    DefaultEventBytesRateLimit,
    DisableCompactions,
    LogCompactions,
    IsEmulator,
    EnableScheduling,
    AppCheckEnabled,
    CloudLoggingEnabled,
    RulesValidateChildPaths,
    NamespaceActorSerialBatchSize,
    NamespaceActorReadBatchSize,
    NamespaceActorWriteBatchSize,
    FbkvLeaseLengthMillis,
    FbkvActivationTimeoutSeconds,
    HandoffTimeoutSeconds,
    RegionMigrationGracePeriodMills
  )

  /**
   * Procedure syntax, so it returns Unit; each listed flag's read gets the same map, one after
   * another in the order of all.
   */
  def fromMap(map: Map[String, String]) {
    all foreach (_.read(map))
  }

  /**
   * Builds name-to-value pairs from all; if two flags shared a name, toMap would keep the later
   * one.
   */
  def summary(): Map[String, Any] = all.map { f => f.name -> f.value }.toMap
}
