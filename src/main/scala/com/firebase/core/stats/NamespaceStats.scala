/*
 * Records per-namespace operational metrics. Each NamespaceStats instance builds stat names from
 * ns.statsName, which go to the shared main collection, and from ns.logName, which go to the
 * shared chemist collection; both collections live in the companion object and get this
 * namespace's prefixes registered on construction. The log methods bump counters or add metric
 * samples, and many of them forward the same event to GlobalStats as well. The time and measure
 * methods wrap a block or a Future and record elapsed time or allocated kilobytes through
 * StatsHelper or flushable counting timers. Live levels such as client counts, listener tree
 * sizes, view counts and data client queue totals sit in atomics that gauges read when polled, and
 * deinit marks both prefixes for clearing.
 */
package com.firebase.core.stats

import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicLong, LongAdder}

import scala.util.DynamicVariable
import scala.concurrent._
import com.firebase.core.metadata.{NamespaceId, RulesetLabel}
import com.firebase.core.namespace.BoundedNamespaceOperationsQueue.BatchedWritesGroup
import com.firebase.core.namespace._
import com.firebase.core.namespace.rules.util._
import com.firebase.core.security.{AppcheckStatus, JsonWebToken}
import com.firebase.core.stats.replay.ActorMessageLog
import com.firebase.core.util.{ClientInfo, UserAgentSummary}
import com.firebase.util.collections.ConcurrentHashMap
import com.firebase.util.data.SparseSnapshotTree
import com.firebase.util.misc.CooldownTracker
import com.firebase.util.stats._
import com.twitter.util.StorageUnit

/**
 * Holds the two Stats collections shared by every NamespaceStats instance in the process.
 * Instances differ only in the prefixes they register and the names they build from them, so the
 * per-namespace split lives entirely in the stat names. The collection names are public; the
 * collections themselves are private and reachable only from here and the companion class.
 */
object NamespaceStats {
  val COLLECTION_NAME = "namespace"
  val CHEMIST_COLLECTION_NAME = "namespace_chemist"
  private val collection = Stats.make(COLLECTION_NAME)
  private val collectionChemist = Stats.make(CHEMIST_COLLECTION_NAME)
}

/**
 * One instance per namespace id. The two AtomicBoolean flags are read with get() on every
 * measure*BytesAllocated call, so changing them from outside switches allocation measurement on or
 * off from the next call onward. logEncodingAllocations gates the encoding and decoding
 * measurements, and logByteAllocations gates the namespace actor message and broadcast receive
 * measurements.
 */
class NamespaceStats(val ns: NamespaceId,
                     val vnode: Option[String],
                     val logByteAllocations: AtomicBoolean,
                     val logEncodingAllocations: AtomicBoolean)
  extends GaugeCaching with NamespaceBandwidthRecorder with WindowedRateLimiting with CooldownTracker {

  // Registration runs in the constructor, so both collections know this namespace's prefixes as
  // soon as the instance exists; deinit later places the same two prefixes in prefixesToClear.
  NamespaceStats.collection.registerPrefix(ns.statsName)
  NamespaceStats.collectionChemist.registerPrefix(ns.logName)

  /**
   * Realtime client counts, split by kind. Only numClients is mirrored into GlobalStats by
   * incrementClientCount, decrementClientCount and zeroClientCounts; numForgeClients stays local.
   * Both feed gauges registered in addGauges. Neither has a floor, so a decrement without a
   * matching increment leaves the value negative.
   */
  private val numClients = new AtomicInteger()
  private val numForgeClients = new AtomicInteger()

  private val gaugeCache = new ConcurrentHashMap[String, Object]

  /**
   * Stat names are built once per instance by string concatenation. Names derived from
   * ns.statsName are passed to incrementCounter, addMetric and addGauge, which write the main
   * collection. The _CHEMIST names derived from ns.logName are passed to the chemist helpers,
   * which write the chemist collection.
   */
  private val RT_PUT = ns.statsName + ".realtime.hits.put"
  private val RT_PUT_WITH_SV = ns.statsName + ".realtime.hits.put_with_sv"
  private val RT_GET = ns.statsName + ".realtime.hits.get"
  private val RT_MERGE = ns.statsName + ".realtime.hits.merge"
  private val RT_MERGE_WITH_SV = ns.statsName + ".realtime.hits.merge_with_sv"
  private val RT_ONDISCONNECT_PUT = ns.statsName + ".realtime.hits.ondisconnect.put"
  /**
   * These three names are used only by addDisconnectBytesGauge, addDisconnectNodesGauge and
   * addDisconnectClientsGauge. The caller supplies the value expression for each; no method here
   * counts them itself.
   */
  private val DISCONNECT_BYTES_CACHED = ns.statsName + ".disconnect.bytes"
  private val DISCONNECT_NODES_CACHED = ns.statsName + ".disconnect.nodes"
  private val DISCONNECT_CLIENTS_CACHED = ns.statsName + ".disconnect.clients"
  private val RT_ONDISCONNECT_MERGE = ns.statsName + ".realtime.hits.ondisconnect.merge"
  private val RT_ONDISCONNECT_CANCEL = ns.statsName + ".realtime.hits.ondisconnect.cancel"
  private val RT_ONDISCONNECT_PRUNED = ns.statsName + ".realtime.hits.ondisconnect.pruned"
  private val RT_LISTEN = ns.statsName + ".realtime.hits.listen"
  private val RT_COMPOUND_LISTEN = ns.statsName + ".realtime.hits.compound_listen"
  private val RT_UNTAGGED_LISTEN = ns.statsName + ".realtime.hits.untagged_listen"
  /**
   * Response size, fanout size and write delay go through addMetric as one sample per event rather
   * than being summed with incrementCounter.
   */
  private val RT_RESPONSE_SIZE = ns.statsName + ".realtime.response_size"
  private val RT_FANOUT = ns.statsName + ".realtime.fanout_size"
  private val RT_COMPOUND_HASH = ns.statsName + ".realtime.compound_hash"
  private val RT_WRITE_DELAY = ns.statsName + ".realtime.write_delay"
  /**
   * A single chemist counter that logRestResponseSize and logRealtimeResponseSize both bump once
   * per response, so REST and realtime responses share one total.
   */
  private val RESPONSE_COUNT_CHEMIST = ns.logName + ".network.response_count"
  private val RT_DATA_UPDATE = ns.statsName + ".realtime.dataupdate"
  private val RT_CONCURRENTS = ns.statsName + ".realtime.concurrents"
  private val RT_CONCURRENTS_CHEMIST = ns.logName + ".realtime.concurrents"
  private val FORGE_CONCURRENTS = ns.statsName + ".realtime.forge_concurrents"
  private val SSL_HANDSHAKE = ns.statsName + ".ssl.handshake"
  private val SSL_HANDSHAKE_CHEMIST = ns.logName + ".ssl.handshake"
  private val REUSED_SSL_SESSION = ns.statsName + ".ssl.reused_session"
  private val REUSED_SSL_SESSION_CHEMIST = ns.logName + ".ssl.reused_session"

  /**
   * These are bases only. logAppcheckResult appends the status's securityLabel, ALLOW or DENY, and
   * ".counter" at call time.
   */
  private val APPCHECK_PREFIX = ns.statsName + ".appcheck"
  private val APPCHECK_PREFIX_CHEMIST = ns.logName + ".appcheck"

  /**
   * Actor stats nest under ns.statsName + ".actors". For example, NAMESPACE_ERRORS expands to
   * statsName.actors.exceptions.namespace. MAILBOX_OVERFLOW, OVERDUE_MESSAGE and EXPIRED_MESSAGE
   * sit directly under ns.statsName instead.
   */
  private val ACTOR_PREFIX = ns.statsName + ".actors"
  private val ROOT_MAILBOX = ACTOR_PREFIX + ".root"
  private val ACTOR_ERRORS = ACTOR_PREFIX + ".exceptions"
  private val NAMESPACE_ERRORS = ACTOR_ERRORS + ".namespace"
  private val MAILBOX_OVERFLOW = ns.statsName + ".mailbox_overflow"
  private val OVERDUE_MESSAGE = ns.statsName + ".overdue_message"
  private val EXPIRED_MESSAGE = ns.statsName + ".expired_message"

  private val BROADCAST_ERRORS = ACTOR_ERRORS + ".broadcast"
  private val BROADCAST_MAILBOX = ACTOR_PREFIX + ".broadcast"
  private val BROADCAST_MAILBOX_OVERFLOW = BROADCAST_MAILBOX + ".mailbox_overflow"

  private val TRIGGER_MAILBOX = ACTOR_PREFIX + ".trigger"
  private val TRIGGER_MAILBOX_OVERFLOW = TRIGGER_MAILBOX + ".mailbox_overflow"

  /**
   * The count is a gauge whose value expression comes from addOperationsQueueCountGauge.
   * rejected_messages_count is a counter bumped by logRejectedMessage.
   */
  private val OPERATIONS_QUEUE_PREFIX = ACTOR_PREFIX + ".operations_queue"
  private val OPERATIONS_QUEUE_COUNT = OPERATIONS_QUEUE_PREFIX + ".count"
  private val OPERATIONS_QUEUE_OVERFLOW = OPERATIONS_QUEUE_PREFIX + ".rejected_messages_count"

  /**
   * Counters for each limiting cause and for rejections, plus a delay sample in milliseconds
   * written by logThrottledMessageDelayTime.
   */
  private val RATE_LIMIT_PREFIX = ns.statsName + ".rate_limit"
  private val RATE_LIMITED_BY_DOCS = RATE_LIMIT_PREFIX + ".limited_by_docs_count"
  private val RATE_LIMITED_BY_BYTES = RATE_LIMIT_PREFIX + ".limited_by_bytes_count"
  private val RATE_LIMITED_BY_EVENT_BYTES = RATE_LIMIT_PREFIX + ".limited_by_event_bytes_count"
  private val RATE_LIMIT_REJECTED = RATE_LIMIT_PREFIX + ".rejected_count"
  private val RATE_LIMIT_DELAY_MILLIS = RATE_LIMIT_PREFIX + ".delay_millis"

  private val REST_GET = ns.statsName + ".rest.hits.get"
  private val REST_GET_SHALLOW = ns.statsName + ".rest.hits.get_shallow"
  private val REST_PUT = ns.statsName + ".rest.hits.put"
  private val REST_POST = ns.statsName + ".rest.hits.post"
  private val REST_PATCH = ns.statsName + ".rest.hits.patch"
  private val REST_DELETE = ns.statsName + ".rest.hits.delete"

  private val REST_UNEXPECTED_ACTOR_MSG_RESPONSE = ns.statsName + ".rest.errors.unexpected_actor_msg_response"

  /**
   * RTRANS_PREFIX and ETAG_PREFIX carry no namespace part, so each full name puts ns.statsName in
   * front. REST_TRANSACTIONS_ETAG_GET becomes statsName.transactions.etag.hits.get, the same shape
   * as the if_match and if_none_match names below.
   */
  private val RTRANS_PREFIX = ".transactions"
  private val ETAG_PREFIX = RTRANS_PREFIX + ".etag"
  private val REST_TRANSACTIONS_ETAG_GET = ns.statsName + ETAG_PREFIX + ".hits.get"
  private val REST_TRANSACTIONS_ETAG_PUT = ns.statsName + ETAG_PREFIX  + ".hits.put"
  private val REST_TRANSACTIONS_ETAG_POST = ns.statsName + ETAG_PREFIX  + ".hits.post"
  private val REST_TRANSACTIONS_ETAG_PATCH = ns.statsName + ETAG_PREFIX  + ".hits.patch"
  private val REST_TRANSACTIONS_ETAG_DELETE = ns.statsName + ETAG_PREFIX  + ".hits.delete"
  private val REST_TRANSACTIONS_HASH_FAILURE = ns.statsName + RTRANS_PREFIX + ".errors.hash_failure"
  private val TRANSACTIONS_HASH_TIME_MILLIS = ns.statsName + ".transactions.hash_time_millis"
  private val TRANSACTIONS_HASH_IN_NETTY_TIME_MILLIS = ns.statsName + ".transactions.hash_in_netty_time_millis"

  private val IF_MATCH_PREFIX = ns.statsName + RTRANS_PREFIX + ".if_match"
  private val REST_TRANSACTIONS_IF_MATCH_PUT = IF_MATCH_PREFIX + ".hits.put"
  private val REST_TRANSACTIONS_IF_MATCH_DELETE = IF_MATCH_PREFIX + ".hits.delete"

  private val IF_NONE_MATCH_PREFIX = ns.statsName + RTRANS_PREFIX + ".if_none_match"
  private val REST_TRANSACTIONS_IF_NONE_MATCH_GET = IF_NONE_MATCH_PREFIX + ".hits.get"
  private val REST_TRANSACTIONS_IF_NONE_MATCH_PUT = IF_NONE_MATCH_PREFIX + ".hits.put"


  private val REST_STREAM_DATA_UPDATE = ns.statsName + ".rest.stream.data_update_count"

  private val REST_LEGACY_LIMIT_OR_ANCHOR = ns.statsName + ".rest.legacy.limit_or_anchor"

  /**
   * Latency samples in milliseconds, written by timeFuture through the measure*Future methods, one
   * per REST verb.
   */
  private val REST_LATENCY_DELETE = ns.statsName + ".rest.latency.delete_timer"
  private val REST_LATENCY_GET = ns.statsName + ".rest.latency.get_timer"
  private val REST_LATENCY_PATCH = ns.statsName + ".rest.latency.patch_timer"
  private val REST_LATENCY_POST = ns.statsName + ".rest.latency.post_timer"
  private val REST_LATENCY_PUT = ns.statsName + ".rest.latency.put_timer"

  private val REST_RESPONSE_SIZE = ns.statsName + ".rest.response_size"

  /**
   * LATENCY_ALL gets every sample from logOperationLatency, which also builds per-operation names
   * by appending "." and the operation name to LATENCY_PREFIX.
   */
  private val LATENCY_PREFIX = ns.statsName + ".latency"
  private val LATENCY_ALL = LATENCY_PREFIX + ".all"
  private val LATENCY_QUEUE_ALL = LATENCY_PREFIX + ".queue_all"
  private val LATENCY_QUEUE_NON_PRIORITY = LATENCY_PREFIX + ".queue_non_priority"

  private val DATA_CLIENT_PREFIX = ACTOR_PREFIX + ".data_client"
  private val DATA_CLIENT_QUEUE_MESSAGES_COUNT = DATA_CLIENT_PREFIX + ".queued_messages_count"
  private val DATA_CLIENT_QUEUE_BYTES_COUNT = DATA_CLIENT_PREFIX + ".queued_bytes_count"
  private val DATA_CLIENT_QUEUE_LATENCY = DATA_CLIENT_PREFIX + ".latency.queued_messages"
  private val DATA_CLIENT_QUEUE_REJECTED_COUNT = DATA_CLIENT_PREFIX + ".rejected_count"

  /**
   * Running totals of what is queued for data clients. registerDataClientMessagesAdded adds one
   * message and its heap size; registerDataClientMessagesRemoved subtracts a byte total and a
   * message count. The totals are exported only after addDataClientQueueMessagesCount and
   * addDataClientQueueBytesCount register gauges over them.
   */
  private val dataClientQueueBytesCount = new AtomicLong()
  private val dataClientQueueMessagesCount = new AtomicLong()

  /**
   * Sampled only by logDataClientQueueSize, and only for queues over its length or heap
   * thresholds, so these describe large queues and not all queues.
   */
  private val DATA_CLIENT_LARGE_QUEUES_LENGTH = DATA_CLIENT_PREFIX + ".large_queues.length"
  private val DATA_CLIENT_LARGE_QUEUES_HEAP_SIZE = DATA_CLIENT_PREFIX + ".large_queues.heap_size"

  /**
   * The prefix ends with a dot, so each operation type is appended directly, e.g.
   * logName.operation_type.rest_get.
   */
  private val OP_TYPE_PREFIX_CHEMIST = ns.logName + ".operation_type."
  private val OP_TYPE_REST_GET_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "rest_get"
  private val OP_TYPE_REST_GET_SHALLOW_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "rest_shallow_get"
  private val OP_TYPE_REST_POST_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "rest_post"
  private val OP_TYPE_REST_PUT_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "rest_put"
  private val OP_TYPE_REST_PATCH_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "rest_patch"
  private val OP_TYPE_REST_DELETE_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "rest_delete"
  private val OP_TYPE_REALTIME_LISTEN_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "realtime_listen"
  private val OP_TYPE_REALTIME_UNLISTEN_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "realtime_unlisten"
  private val OP_TYPE_REALTIME_SET_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "realtime_set"
  private val OP_TYPE_REALTIME_UPDATE_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "realtime_update"
  private val OP_TYPE_REALTIME_GET_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "realtime_get"
  private val OP_TYPE_ONDISCONNECT_SET_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "ondisconnect_set"
  private val OP_TYPE_ONDISCONNECT_UPDATE_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "ondisconnect_update"
  private val OP_TYPE_ONDISCONNECT_CANCELLED_CHEMIST = OP_TYPE_PREFIX_CHEMIST + "ondisconnect_cancel"


  /**
   * The total milliseconds and the count are kept as separate counters so an average can be
   * derived. For example, two slow operations of 1200 ms and 800 ms give a time of 2000 and a
   * count of 2.
   */
  private val HIGH_LATENCY_TIME = ns.statsName + ".high_latency_response_time"
  private val HIGH_LATENCY_OPERATIONS = ns.statsName + ".high_latency_response_count"

  private val DEADLINE_EXCEEDED_READ_OPERATIONS_COUNT = ns.statsName + ".read_operation_timeout_count"

  /**
   * Base for the chemist names built by ruleEvaluationStat, which appends the method, result and
   * ruleset label.
   */
  private val RULE_EVALUATION_PREFIX_CHEMIST = ns.logName + ".rules_evaluation"

  private val INIT_ONDISCONNECT_TOTAL_TIME_MILLIS = ns.statsName + ".init.ondisconnect.total.time_millis"
  private val INIT_ONDISCONNECT_QUERY_TIME_MILLIS = ns.statsName + ".init.ondisconnect.query.time_millis"
  private val INIT_ONDISCONNECT_PRIMECACHE_TIME_MILLIS = ns.statsName + ".init.ondisconnect.primecache.time_millis"
  private val INIT_ONDISCONNECT_BATCH_WRITE_STAGING_TIME_MILLIS = ns.statsName + ".init.ondisconnect.batch.write.staging.time_millis"
  private val INIT_ONDISCONNECT_BATCH_WRITE_TIME_MILLIS = ns.statsName + ".init.ondisconnect.batch.write.time_millis"
  private val INIT_ONDISCONNECT_CLEAR_TIME_MILLIS = ns.statsName + ".init.ondisconnect.clear.time_millis"
  private val INIT_ONDISCONNECT_OP_COUNT = ns.statsName + ".init.ondisconnect.ops"
  private val INIT_ONDISCONNECT_OP_BYTES = ns.statsName + ".init.ondisconnect.bytes"
  private val INIT_ONDISCONNECT_OP_LEAVES = ns.statsName + ".init.ondisconnect.leaves"
  /**
   * Only a suffix: timeOnDisconnectPrune puts either statsName + ".init" or plain statsName in
   * front, so the init and steady-state prune times land in separate counters.
   */
  private val ONDISCONNECT_PRUNE_TIME_MILLIS_SUFFIX = ".ondisconnect.prune.time_millis"


  /**
   * batchedWrite names are written together by the completeTimers closure in
   * onNamespaceActorWriteBatch, once per batch.
   */
  private val BATCHED_WRITE_PREFIX = ns.statsName + ".batched_writes"
  private val BATCHED_WRITE_COUNT = BATCHED_WRITE_PREFIX + ".count"
  private val BATCHED_WRITE_SIZE = BATCHED_WRITE_PREFIX + ".size"
  private val BATCHED_WRITE_BYTES = BATCHED_WRITE_PREFIX + ".bytes"
  private val BATCHED_WRITE_USEC_TIME = BATCHED_WRITE_PREFIX + ".usec_time"
  private val BATCHED_WRITE_STAGING_USEC_TIME = BATCHED_WRITE_PREFIX + ".staging_usec_time"

  /**
   * TOTAL is a flushable counting timer; the other is a plain counter of whole milliseconds. Both
   * are fed by timePrefetchRulesTriggers. PREFETCH_BATCH_COUNT and PREFETCH_OPS_COUNT are fed by
   * logPrefetch.
   */
  private val PREFETCH_RULES_TRIGGERS_TOTAL_MILLIS = ns.statsName + ".prefetch.rules_triggers_total.time_millis"
  private val PREFETCH_RULES_TRIGGERS_SINGLE_MILLIS = ns.statsName + ".prefetch.rules_triggers.time_millis"
  private val PREFETCH_BATCH_COUNT = ns.statsName + ".prefetch.batch_count"
  private val PREFETCH_OPS_COUNT = ns.statsName + ".prefetch.ops_count"

  private val LOG_PREFIX = ns.statsName + ".log"
  private val LOG_WRITE_SUCCESS = LOG_PREFIX + ".write.success"
  private val LOG_WRITE_FAILED =  LOG_PREFIX + ".write.failed"
  private val LOG_WRITE_BYTES =  LOG_PREFIX + ".write.bytes"

  private val PATH_LOCKER_PREFIX = ns.statsName + ".path.locker.blocked"
  private val PATH_LOCKER_BLOCKED_AT = PATH_LOCKER_PREFIX + ".at"
  private val PATH_LOCKER_BLOCKED_ABOVE = PATH_LOCKER_PREFIX + ".above"
  private val PATH_LOCKER_BLOCKED_BELOW = PATH_LOCKER_PREFIX + ".below"

  private val VERIFY_CREDENTIALS_TIME_USEC = ns.statsName + ".verify_credentials.time_usec"

  private val STARTUP_TIME_MILLIS = ns.statsName + ".startup.time_millis"

  /**
   * Query shape counters. logQueryIndexed, logQueryUnindexed and logQueryOrderedByChild can add
   * more than one per call through their numClients argument.
   */
  private val QUERY_PREFIX = ns.statsName + ".queries"
  private val QUERY_INDEXED = QUERY_PREFIX + ".indexed"
  private val QUERY_UNINDEXED = QUERY_PREFIX + ".unindexed"
  private val QUERY_LIMIT = QUERY_PREFIX + ".limit"
  private val QUERY_SIMPLE_LIMIT = QUERY_PREFIX + ".simplelimit"
  private val QUERY_RANGE = QUERY_PREFIX + ".range"
  private val QUERY_SIMPLE_RANGE = QUERY_PREFIX + ".simplerange"
  private val QUERY_EQUALITY = QUERY_PREFIX + ".equality"
  private val QUERY_ORDERED_BY_PRIORITY = QUERY_PREFIX + ".ordered_by_priority"
  private val QUERY_ORDERED_BY_KEY = QUERY_PREFIX + ".ordered_by_key"
  private val QUERY_ORDERED_BY_VALUE = QUERY_PREFIX + ".ordered_by_value"
  private val QUERY_ORDERED_BY_CHILD = QUERY_PREFIX + ".ordered_by_child"

  /**
   * Each Firestore estimation value is written twice with the same amount, once under statsName
   * here and once under logName below.
   */
  private val FIRESTORE_ESTIMATION_PREFIX = ns.statsName + ".firestore_estimation."
  private val FS_DOCUMENT_WRITE = FIRESTORE_ESTIMATION_PREFIX + "document_write"
  private val FS_DOCUMENT_DELETE = FIRESTORE_ESTIMATION_PREFIX + "document_delete"
  private val FS_DOCUMENT_READ = FIRESTORE_ESTIMATION_PREFIX + "document_read"
  private val FS_DOCUMENT_READ_NON_FORGE = FIRESTORE_ESTIMATION_PREFIX + "document_read_non_forge"

  private val FIRESTORE_ESTIMATION_PREFIX_CHEMIST = ns.logName + ".firestore_estimation."
  private val FS_DOCUMENT_WRITE_CHEMIST = FIRESTORE_ESTIMATION_PREFIX_CHEMIST + "document_write"
  private val FS_DOCUMENT_DELETE_CHEMIST = FIRESTORE_ESTIMATION_PREFIX_CHEMIST + "document_delete"
  private val FS_DOCUMENT_READ_CHEMIST = FIRESTORE_ESTIMATION_PREFIX_CHEMIST + "document_read"
  private val FS_DOCUMENT_READ_NON_FORGE_CHEMIST = FIRESTORE_ESTIMATION_PREFIX_CHEMIST + "document_read_non_forge"

  private val BROADCASTDATA_PREFIX = ns.statsName + ".broadcastdata."
  private val BROADCASTDATA_SINGLE_LIMIT_QUERY = BROADCASTDATA_PREFIX + "single_limit_query"
  private val BROADCASTDATA_MULTIPLE_LIMIT_QUERIES = BROADCASTDATA_PREFIX + "multiple_limit_queries"
  private val BROADCASTDATA_MULTIPLE_CHANGES_FOR_LIMIT_QUERY = BROADCASTDATA_PREFIX + "multiple_changes"

  private val FILE_UPLOAD = ns.statsName + ".file_uploads"
  private val LISTENER_TREE = ns.statsName + ".listener_tree_size"
  private val UNIQUE_VIEWS = ns.statsName + ".views.unique_views_count"
  private val UNIQUE_VIEW_LOCATIONS = ns.statsName + ".views.unique_locations_count"
  private val SECURITY_LISTENER_TREE = ns.statsName + ".security_listener_tree_size"
  /**
   * The outgoing byte totals are kept in both collections. Incoming bytes are kept only in the
   * main collection.
   */
  private val OUTGOING_BYTES = ns.statsName + ".bandwidth.outgoing_byte"
  private val OUTGOING_PAYLOAD_BYTES = ns.statsName + ".bandwidth.outgoing_payload_byte"
  private val OUTGOING_PAYLOAD_BYTES_CHEMIST = ns.logName + ".bandwidth.outgoing_payload_byte"
  private val OUTGOING_BYTES_CHEMIST = ns.logName + ".bandwidth.outgoing_byte"
  private val INCOMING_BYTES = ns.statsName + ".bandwidth.incoming_byte"

  private val AWAITING_WRITEABLE_CLIENTS = ns.statsName + ".netty.awaiting_writable"
  private val KILLED_CLIENTS_FROM_PENDING_BYTES = ns.statsName + ".netty.clients_killed_from_pending_bytes"

  /**
   * Amounts are in kilobytes as reported by StatsHelper.measureAllocatedKilobytes, summed per
   * kind.
   */
  private val ALLOCATIONS_ENCODING = ns.statsName + ".allocations.encoding_count"
  private val ALLOCATIONS_DECODING = ns.statsName + ".allocations.decoding_count"
  private val ALLOCATIONS_ASSEMBLE_DOC_LIST = ns.statsName + ".allocations.assemble_doc_list_count"
  private val ALLOCATIONS_NAMESPACE_ACTOR_HANDLE_MESSAGE = ns.statsName + ".allocations.namespace_actor_handle_message_count"
  private val ALLOCATIONS_BROADCAST_RECEIVE = ns.statsName + ".allocations.broadcast_receive_count"

  /**
   * ALL_WRITES is bumped by realtime put and merge, by the four REST write verbs and by file
   * uploads. It is not bumped by the with-server-value variants or by onDisconnect operations.
   */
  private val ALL_WRITES = ns.statsName + ".writes"
  private val NON_EMPTY_WRITES = ns.statsName + ".nonempty_writes"
  private val NONEMPTY_READS = ns.statsName + ".nonempty_reads"
  private val NONFORGE_NONEMPTY_READS = ns.statsName + ".nonempty_nonforge_reads"

  private val RULES_DEPLOY_COUNT = ns.statsName + ".rules.deploy_count"
  private val RULES_DEPLOY_ABORT_DETERMINIZE_COUNT = ns.statsName + ".rules.deploy_abort_determinize_count"
  private val RULES_CANREAD_TIME = ns.statsName + ".rules.canread_time"
  private val RULES_CANREAD_USEC_TIME = ns.statsName + ".rules.canread_usec_time"
  private val RULES_CANWRITE_USEC_TIME = ns.statsName + ".rules.canwrite_usec_time"
  private val RULES_REEVALUATE_USEC_TIME = ns.statsName + ".rules.reevaluate_usec_time"
  private val RULES_TRANSACTION_USEC_TIME = ns.statsName + ".rules.transaction_usec_time"
  private val RULES_REEVALUATE_REMOVALS = ns.statsName + ".rules.reevaluate_removals"

  private val RULES_IDP_DISCREPANCY_AFFECTED = ns.statsName + ".rules.idp_discrepancy.affected"
  private val RULES_IDP_DISCREPANCY_NOT_AFFECTED = ns.statsName + ".rules.idp_discrepancy.not_affected"

  private val FORGE_CLIENT = ns.statsName + ".forge.connect_count"

  /**
   * The time names here are counters summed from whatever value the StatsHelper timers report, not
   * distributions.
   */
  private val CLEANUP_TIME = ns.statsName + ".cleanup_time"
  private val QUERY_TIME = ns.statsName + ".query_time"
  private val BROADCAST_TIME = ns.statsName + ".broadcast_time"
  private val ENQUEUE_BROADCAST_USEC_TIME = ns.statsName + ".enqueue_broadcast_usec_time"
  private val HASH_TIME = ns.statsName + ".hash_time"
  private val HANDLE_UNTAGGED_LISTEN_TIME = ns.statsName + ".broadcast.handle_untagged_listen_time_count"
  private val HANDLE_TAGGED_LISTEN_TIME = ns.statsName + ".broadcast.handle_tagged_listen_time_count"

  private val BROADCAST_ACTOR_TIME = ns.statsName + ".broadcast_actor_time"
  /**
   * TOTAL is added by timeNamespaceActorMessage when isParallel is set. MAX is added by
   * logParallelThreadTime as elapsed milliseconds times the thread count.
   */
  private val TOTAL_PARALLEL_THREAD_TIME_MILLIS = ns.statsName + ".total_namespace_actor_thread_time"
  private val MAX_PARALLEL_THREAD_TIME_MILLIS = ns.statsName + ".max_namespace_actor_thread_time"
  private val NAMESPACE_ACTOR_TIME = ns.statsName + ".namespace_actor_time"
  private val NAMESPACE_ACTOR_THROUGHPUT = ns.statsName + ".namespace_actor_operations_count"
  private val NAMESPACE_ACTOR_BATCHES = ns.statsName + ".namespace_actor_batch_count"
  /**
   * These prefixes end with a dot, and the MessageName is appended at call time, giving one
   * counter or timer per message type.
   */
  private val NAMESPACE_ACTOR_MESSAGE_BATCHES_PREFIX = ns.statsName + ".namespace_actor_batch."
  private val NAMESPACE_ACTOR_MESSAGE_COUNT_PREFIX = ns.statsName + ".namespace_actor_count."
  private val NAMESPACE_ACTOR_MESSAGE_TIME = ns.statsName + ".namespace_actor_time."
  private val NAMESPACE_FAILURES = ns.statsName + ".namespace_failures"


  /**
   * Only the total is written in the shown code, by timeNamespaceBatchingActorOperation in
   * microseconds.
   */
  private val NAMESPACE_SEQUENTIAL_EC_TOTAL_US = ns.statsName + ".ec_total_time"
  private val NAMESPACE_SEQUENTIAL_EC_OPERATION_US = ns.statsName + ".ec_operation_time"
  private val NAMESPACE_SEQUENTIAL_EC_OPERATION_COUNT = ns.statsName + ".ec_operation_count"

  private val NAMESPACE_ACTOR_TIME_CHEMIST = ns.logName + ".namespace_actor_time"
  private val NAMESPACE_ACTOR_MESSAGE_TIME_CHEMIST = ns.logName + ".namespace_actor_time."
  private val BROADCAST_ACTOR_TIME_CHEMIST = ns.logName + ".broadcast_actor_time"

  private val HANDLE_AUTH_TIME = ns.statsName + ".namespace_actor.auth_time"
  private val GET_BROADCAST_DATA_TIME = ns.statsName + ".get_broadcast_data_time"
  private val GET_BROADCAST_DATA_USEC_TIME = ns.statsName + ".get_broadcast_data_usec_time"
  private val TRIGGER_ACTOR_TIME = ns.statsName + ".trigger_actor_time"
  private val GC_TIME = ns.statsName + ".gc_time"
  private val DOC_CACHE_GC_TIME = ns.statsName + ".doc_cache.gc_time"

  /**
   * TR_EVAL_COUNT counts calls; the microsecond total can get a ".prefetch" suffix, so prefetch
   * evaluations are timed apart from the rest.
   */
  private val TR_PREFIX = ns.statsName + ".triggers"
  private val TR_EVAL_COUNT = TR_PREFIX + ".trigger_eval_count"
  private val TR_EVAL_USEC_TIME = TR_PREFIX + ".trigger_eval_usec_time"

  /**
   * Disconnect persistence counters. The run count and run time are both written by
   * timeOnDisconnectRun on each run.
   */
  private val DISCONNECT_PERSISTENCE_READ_TIME = ns.statsName + ".disconnect_persistence.read_time"
  private val DISCONNECT_PERSISTENCE_READ_COUNT = ns.statsName + ".disconnect_persistence.read_count"
  private val DISCONNECT_PERSISTENCE_WRITE_TIME = ns.statsName + ".disconnect_persistence.write_time"
  private val DISCONNECT_PERSISTENCE_WRITE_USEC_TIME = ns.statsName + ".disconnect_persistence.write_usec_time"
  private val DISCONNECT_PERSISTENCE_WRITE_COUNT = ns.statsName + ".disconnect_persistence.write_count"
  private val DISCONNECT_PERSISTENCE_RUN_TIME = ns.statsName + ".disconnect_persistence.run_time"
  private val DISCONNECT_PERSISTENCE_RUN_COUNT = ns.statsName + ".disconnect_persistence.run_count"
  private val DISCONNECT_PERSISTENCE_READ_ALL_DOCS = ns.statsName + ".disconnect_persistence.read_all_docs"
  private val DISCONNECT_PERSISTENCE_READ_ALL = ns.statsName + ".disconnect_persistence.read_all_count"
  private val DISCONNECT_PERSISTENCE_CLEAR_COUNT = ns.statsName + ".disconnect_persistence.clear_count"
  private val DISCONNECT_PERSISTENCE_INSERT_COUNT = ns.statsName + ".disconnect_persistence.insert_count"
  private val DISCONNECT_PERSISTENCE_UPDATE_COUNT = ns.statsName + ".disconnect_persistence.update_count"
  private val DISCONNECT_PERSISTENCE_UPDATE_CREDENTIAL_COUNT = ns.statsName + ".disconnect_persistence.update_credential_count"
  private val PERSISTENCE_QUERY_MSEC_COUNT = ns.statsName + ".persistence.query_msec_time"
  private val PERSISTENCE_DOCUMENT_UPDATES = ns.statsName + ".persistence.writes.document_update_count"
  private val PERSISTENCE_DOCUMENT_DELETIONS = ns.statsName + ".persistence.writes.document_deletion_count"
  private val PERSISTENCE_DOCUMENT_INSERTS = ns.statsName + ".persistence.writes.document_insert_count"
  private val PERSISTENCE_LOCATIONS_PURGED = ns.statsName + ".persistence.writes.locations_purged_count"
  private val PERSISTENCE_WRITES_WITH_PURGES = ns.statsName + ".persistence.writes.has_purge_count"
  private val PERSISTENCE_MAINTENANCE_MSEC_COUNT = ns.statsName + ".persistence.maintenance_msec_time"
  private val PERSISTENCE_BATCH_MULTIPATH_UPDATE_COUNT = ns.statsName + ".persistence.batch_multipath_update_count"
  private val PERSISTENCE_BATCH_MULTIPATH_UPDATE_TIME = ns.statsName + ".persistence.batch_multipath_update_time"
  private val PERSISTENCE_WRITE_SPARSE_TREE_TIME = ns.statsName + ".persistence.write_sparse_tree_usec_time"
  private val PERSISTENCE_PERFORM_DOC_OPS_TIME = ns.statsName + ".persistence.perform_doc_ops_usec_time"
  private val PERSISTENCE_CACHE_READ = ns.statsName  + ".persistence.cache_read"
  private val PERSISTENCE_CACHE_MISS = ns.statsName  + ".persistence.cache_miss"
  private val PERSISTENCE_CACHE_MISS_FROM_EVICTION = ns.statsName + ".persistence.cache_miss_from_eviction"
  private val PERSISTENCE_CACHE_NODES = ns.statsName + ".persistence.cache_nodes"
  private val PERSISTENCE_CACHE_LEAVES = ns.statsName + ".persistence.cache_leaves"
  private val PERSISTENCE_CACHE_BYTES = ns.statsName  + ".persistence.cache_bytes"
  private val PERSISTENCE_DATA_COMPACTION_COUNT = ns.statsName + ".persistence.data_compaction_count"
  private val PERSISTENCE_DATA_COMPACTION_TIME = ns.statsName  + ".persistence.data_compaction_time"
  private val PERSISTENCE_INDEX_CACHE_BYTES = ns.statsName  + ".persistence.index_cache_bytes"
  private val PERSISTENCE_DOCCACHE_BYTES = ns.statsName  + ".persistence.doccache_bytes"
  private val PERSISTENCE_RESOLVE_DEFERRED_WRITES_USEC_TIME = ns.statsName  + ".persistence.resolve_deferred_writes_usec_time"
  private val PERSISTENCE_RESOLVE_WRITES_USEC_TIME = ns.statsName  + ".persistence.resolve_writes_usec_time"
  private val PERSISTENCE_READ_HINT_COUNT = ns.statsName  + ".persistence.read_hint_count"
  private val PERSISTENCE_READ_HINT_USEC_TIME = ns.statsName  + ".persistence.read_hint_usec_time"
  private val PERSISTENCE_READ_TREE = ns.statsName  + ".persistence.read_tree"
  private val PERSISTENCE_READ_CHILDREN_TIME = ns.statsName  + ".persistence.read_children_time"
  private val PERSISTENCE_READ_TREE_CHEMIST = ns.logName + ".persistence.read_tree"
  private val PERSISTENCE_READ_TREE_TIME_COUNT = ns.statsName  + ".persistence.read_tree_time_count"
  private val PERSISTENCE_READ_KEYS = ns.statsName + ".persistence.read_keys"
  private val PERSISTENCE_READ_KEYS_TIME_COUNT = ns.statsName + ".persistence.read_keys_time_count"
  private val PERSISTENCE_WRITE_TREE = ns.statsName  + ".persistence.write_tree"
  private val PERSISTENCE_WRITE_TREE_CHEMIST = ns.logName + ".persistence.write_tree"
  private val PERSISTENCE_BUILD_DOC_CACHE_FROM_KEYS_TIME = ns.statsName + ".persistence.build_doc_cache_from_keys_millis"
  private val PERSISTENCE_BUILD_DOC_CACHE_FROM_KEYS_COUNT = ns.statsName + ".persistence.build_doc_cache_from_keys"
  private val PERSISTENCE_WRITE_TREE_TIME_COUNT = ns.statsName  + ".persistence.write_tree_time_count"
  private val PERSISTENCE_INDEX = ns.statsName  + ".persistence.index"
  private val PERSISTENCE_INDEX_TIME_COUNT = ns.statsName  + ".persistence.index_time_count"
  private val PERSISTENCE_READ_SHALLOW_DATA = ns.statsName  + ".persistence.read_shallow_data"
  private val PERSISTENCE_READ_SHALLOW_DATA_TIME_COUNT = ns.statsName  + ".persistence.read_shallow_data_time_count"
  private val PERSISTENCE_GARBAGE_COLLECTION = ns.statsName  + ".persistence.garbage_collection"
  private val PERSISTENCE_GARBAGE_COLLECTION_TIME_COUNT = ns.statsName  + ".persistence.garbage_collection_count"
  private val PERSISTENCE_PREFIX_EXISTS = ns.statsName  + ".persistence.prefix_exists"
  private val PERSISTENCE_PREFIX_EXISTS_TIME_COUNT = ns.statsName  + ".persistence.prefix_exists_count"
  private val PERSISTENCE_ASSEMBLE_DOC_LIST_USEC = ns.statsName + ".persistence.assemble_doc_list_usec_count"
  private val PERSISTENCE_SNAPSHOT_BUILD_TIME = ns.statsName  + ".persistence.snapshot_build_usec_count"
  private val PERSISTENCE_SNAPSHOT_BYTES_INCOMING_COUNT = ns.statsName  + ".persistence.snapshot.bytes_incoming_count"
  private val PERSISTENCE_SNAPSHOT_NODES_INCOMING_COUNT = ns.statsName  + ".persistence.snapshot.nodes_incoming_count"
  private val PERSISTENCE_SNAPSHOT_BYTES_WRITE_COUNT = ns.statsName  + ".persistence.snapshot.bytes_write_count"
  private val PERSISTENCE_BSON_BYTES_WRITE_COUNT = ns.statsName  + ".persistence.snapshot.bson_bytes_written_count"
  private val PERSISTENCE_SNAPSHOT_BYTES_WRITE_COUNT_CHEMIST = ns.logName + ".persistence.snapshot.bytes_write_count"
  private val PERSISTENCE_UNCHANGED_NODES_WRITE_COUNT = ns.statsName  + ".persistence.unchanged.nodes_write_count"
  private val PERSISTENCE_CACHE_BYTES_ADDED = ns.statsName + ".persistence.cache_bytes_added"
  private val PERSISTENCE_CACHE_BYTES_PRUNED = ns.statsName + ".persistence.cache_bytes_pruned"
  private val PERSISTENCE_CACHE_BYTES_PRUNED_BY_SIZE = ns.statsName + ".persistence.cache_bytes_pruned_by_size"
  private val PERSISTENCE_PRIORITY_WRITE_BYTES_WASTED = ns.statsName + ".persistence.priority_write.bytes_wasted_count"

  private val PERSISTENCE_ABORTED_READ = ns.statsName + ".persistence.aborted_read"
  private val PERSISTENCE_ABORTED_FORGE_READ = ns.statsName + ".persistence.aborted_forge_read"
  private val PERSISTENCE_ABORTED_WRITE = ns.statsName + ".persistence.aborted_write"
  private val PERSISTENCE_WRITE_ABORTED_AT_TINY = ns.statsName + ".persistence.write_aborted_at_tiny"
  private val PERSISTENCE_WRITE_ABORTED_AT_SMALL = ns.statsName + ".persistence.write_aborted_at_small"
  private val PERSISTENCE_WRITE_ABORTED_AT_MEDIUM = ns.statsName + ".persistence.write_aborted_at_medium"
  private val PERSISTENCE_WRITE_ABORTED_AT_LARGE = ns.statsName + ".persistence.write_aborted_at_large"
  private val PERSISTENCE_TINY_WRITE = ns.statsName + ".persistence.tiny_write"
  private val PERSISTENCE_SMALL_WRITE = ns.statsName + ".persistence.small_write"
  private val PERSISTENCE_MEDIUM_WRITE = ns.statsName + ".persistence.medium_write"
  private val PERSISTENCE_LARGE_WRITE = ns.statsName + ".persistence.large_write"
  private val PERSISTENCE_HUGE_WRITE = ns.statsName + ".persistence.huge_write"
  private val PERSISTENCE_BLACKLISTED = ns.statsName + ".persistence.blacklist.added_entry"
  private val PERSISTENCE_BLACKLISTED_READ = ns.statsName + ".persistence.blacklist.rejected_query"
  private val PERSISTENCE_FLAGGED_READ = ns.statsName + ".persistence.flagged_read"
  private val PERSISTENCE_LONG_READ = ns.statsName + ".persistence.long_read"
  private val PERSISTENCE_OPTIMIZE_SPLIT_TIME = ns.statsName + ".persistence.optimize_split_time"

  private val PERSISTENCE_MULTI_DOC_WRITE                 = ns.statsName + ".persistence.multi_doc_write"
  private val PERSISTENCE_TRANSACTION_SUCCESS             = ns.statsName + ".persistence.transaction_success"
  private val PERSISTENCE_TRANSACTION_FAIL                = ns.statsName + ".persistence.transaction_fail"

  private val SINGLE_LOCATION_WRITES = ns.statsName + ".single_location_writes"
  private val MULTI_LOCATION_WRITES = ns.statsName + ".multi_location_writes"

  private val FBKV_FIND_USECS = ns.statsName + ".fbkv.find_usecs_count"
  private val FBKV_FIND_CALLS = ns.statsName + ".fbkv.find_calls_count"
  private val FBKV_SERVER_STREAMING_RPC_COUNT = ns.statsName + ".fbkv.server_streaming_rpc_count"
  private val FBKV_WRITE_USECS = ns.statsName + ".fbkv.write_usecs_count"
  private val FBKV_WRITE_CALLS = ns.statsName + ".fbkv.write_calls_count"
  private val FBKV_WRITE_BYTES = ns.statsName + ".fbkv.write_bytes_count"
  private val FBKV_READ_BYTES = ns.statsName + ".fbkv.bytes_read_count"
  private val FBKV_READ_DOCS = ns.statsName + ".fbkv.docs_read_count"
  private val FBKV_STARTUP_CALLS = ns.statsName + ".fbkv.startup_calls_count"
  private val FBKV_STARTUP_USEC = ns.statsName + ".fbkv.startup_usec_count"
  private val FBKV_COUNT_CALLS = ns.statsName + ".fbkv.count_calls_count"
  private val FBKV_COUNT_USEC = ns.statsName + ".fbkv.count_usec_count"
  private val FBKV_METADATA_CALLS = ns.statsName + ".fbkv.metadata_calls_count"
  private val FBKV_METADATA_USEC = ns.statsName + ".fbkv.metadata_usec_count"
  private val FBKV_END_TERM_CALLS = ns.statsName + ".fbkv.end_term_calls_count"
  private val FBKV_END_TERM_USEC = ns.statsName + ".fbkv.end_term_usec_count"
  private val FBKV_PREPARE_CALLS = ns.statsName + ".fbkv.prepare_calls_count"
  private val FBKV_PREPARE_USEC = ns.statsName + ".fbkv.prepare_usec_count"
  private val FBKV_PREPARE_RPC_USEC = ns.statsName + ".fbkv.prepare_rpc_usec_count"
  private val FBKV_APPLY_CALLS = ns.statsName + ".fbkv.apply_calls_count"
  private val FBKV_APPLY_USEC = ns.statsName + ".fbkv.apply_usec_count"
  private val FBKV_CATCHUP_CALLS = ns.statsName + ".fbkv.catchup_calls_count"
  private val FBKV_CATCHUP_USEC = ns.statsName + ".fbkv.catchup_usec_count"
  private val FBKV_LEASE_RENEW = ns.statsName + ".fbkv.lease.success_count"
  private val FBKV_LEASE_GAPMS = ns.statsName + ".fbkv.lease.gapms"

  private val HTTP_HITS_PREFIX = ns.statsName + ".http_hits."

  private val HTTP_ENDPOINT_PREFIX = HTTP_HITS_PREFIX + "endpoint."

  private val SETTINGS_SET_DEFAULT_WRITE_SIZE_LIMIT_CALLS = ns.statsName + ".settings.set.default_write_size_limit_calls"
  private val SETTINGS_SET_RULES_CALLS = ns.statsName + ".settings.set.rules_calls"
  private val SETTINGS_SET_RULESET_LABELS_CALLS = ns.statsName + ".settings.set.ruleset_labels_calls"
  private val SETTINGS_CREATE_RULESET_CALLS = ns.statsName + ".settings.create_ruleset_calls"

  private val PROFILER_ENDPOINT = ns.statsName + ".profiler_hits"

  /**
   * Overage names. Only CONCURRENTS_OVERAGE is written here, by logConcurrentsOverage.
   */
  private val OVERAGE_PREFIX = ns.statsName + ".overage."
  private val CONCURRENTS_OVERAGE = OVERAGE_PREFIX + "concurrents"
  private val STORAGE_ENTER_GRACE = OVERAGE_PREFIX + "enter_storage_grace"
  private val STORAGE_EXIT_GRACE = OVERAGE_PREFIX + "exit_storage_grace"
  private val BANDWIDTH_ENTER_GRACE = OVERAGE_PREFIX + "enter_bandwidth_grace"
  private val BANDWIDTH_EXIT_GRACE = OVERAGE_PREFIX + "exit_bandwidth_grace"
  private val DISABLED_OVER_QUOTA = OVERAGE_PREFIX + "disabled_over_billing_quota"
  private val ENABLED_UNDER_QUOTA = OVERAGE_PREFIX + "enabled_under_billing_quota"

  /**
   * Plain per-platform totals; logUserAgentConnected picks the native or web one from the user
   * agent type.
   */
  private val NATIVE_ACCESS_PREFIX = ns.statsName + ".native_client."
  private val NATIVE_ACCESS_TOTAL = NATIVE_ACCESS_PREFIX + "total"
  private val WEB_ACCESS_PREFIX = ns.statsName + ".web_client."
  private val WEB_ACCESS_TOTAL = WEB_ACCESS_PREFIX + "total"
  private val CLIENT_TYPE_PREFIX_CHEMIST = ns.logName + ".client_type."
  /**
   * Full chemist names for three devices. The Node and Jvm ones are also used for the AdminNode
   * and AdminJava devices, and Unknown catches everything else in logUserAgentConnected.
   */
  private val CLIENT_TYPE_CHEMIST_NODE = CLIENT_TYPE_PREFIX_CHEMIST + UserAgentSummary.Device.Node.name
  private val CLIENT_TYPE_CHEMIST_JVM = CLIENT_TYPE_PREFIX_CHEMIST + UserAgentSummary.Device.Jvm.name
  private val CLIENT_TYPE_CHEMIST_UNKNOWN = CLIENT_TYPE_PREFIX_CHEMIST + UserAgentSummary.Device.Unknown.name

  private val SECRET_AUTH = ns.statsName + ".auth.secret.auth_count"
  private val CUSTOM_AUTH = ns.statsName + ".auth.custom.auth_count"
  private val ADMIN_AUTH = ns.statsName + ".auth.admin.auth_count"
  private val DELEGATED_AUTH = ns.statsName + ".auth.delegated.auth_count"
  private val SIMULATED_AUTH = ns.statsName + ".auth.simulated.auth_count"
  private val FAILED_AUTH = ns.statsName + ".auth.failed.auth_count"

  private val AUTH_EXPIRED = ns.statsName + ".auth.expired_count"
  private val AUTH_REFRESHED = ns.statsName + ".auth.refreshed_count"

  private val CHEMIST_CHECK_PREFIX = ns.statsName + ".chemist_check"
  private val CHEMIST_CHECK_REQUESTS = CHEMIST_CHECK_PREFIX + ".requests_count"
  private val CHEMIST_CHECK_FAILURES = CHEMIST_CHECK_PREFIX + ".failures_count"

  private val SUPER_TOKEN_VERIFY_PREFIX = ns.statsName + ".super_token_verify"
  private val SUPER_TOKEN_VERIFY_REQUESTS = SUPER_TOKEN_VERIFY_PREFIX + ".requests_count"
  private val SUPER_TOKEN_VERIFY_FAILURES = SUPER_TOKEN_VERIFY_PREFIX + ".failures_count"

  /**
   * Levels that rise and fall, each read by a gauge in addGauges. The log*Listener, log*View and
   * log*ViewLocation methods move them by one.
   */
  private val listenerTreeSize = new AtomicLong()
  private val uniqueViewCount = new AtomicLong()
  private val uniqueViewLocationCount = new AtomicLong()
  private val securityListenerTreeSize = new AtomicLong()
  /**
   * A LongAdder instead of an atomic: logAwaitingWritablility and logNotAwaitingWritablility only
   * add or subtract one, and the gauge reads sum, which is the net of all changes.
   */
  private val awaitingWritableClients = new LongAdder()

  // Vals initialise in declaration order, so this call must stay below every name and atomic that
  // addGauges uses. Called earlier, it would register gauges under null names.
  addGauges()

  /**
   * Per-thread flags that are false by default. The timing helpers pass canReadInProgress,
   * canWriteInProgress, queryInProgress, broadcastInProgress and hashInProgress to StatsHelper
   * along with the block. Several are public so other code can read them.
   */
  val canReadInProgress = new DynamicVariable[Boolean](false)
  val canWriteInProgress = new DynamicVariable[Boolean](false)
  private val cleanupInProgress = new DynamicVariable[Boolean](false)
  val queryInProgress = new DynamicVariable[Boolean](false)
  val broadcastInProgress = new DynamicVariable[Boolean](false)
  private val triggerActorRunning = new DynamicVariable[Boolean](false)
  val hashInProgress = new DynamicVariable[Boolean](false)
  private val gcInProgress = new DynamicVariable[Boolean](false)
  private val docCacheGcInProgress = new DynamicVariable[Boolean](false)
  private val readTreeInProgress = new DynamicVariable[Boolean](false)
  private val readKeysInProgress = new DynamicVariable[Boolean](false)
  private val writeTreeInProgress = new DynamicVariable[Boolean](false)
  private val indexingInProgress = new DynamicVariable[Boolean](false)
  private val readShallowInProgress = new DynamicVariable[Boolean](false)
  private val prefixExistsInProgress = new DynamicVariable[Boolean](false)
  private val garbageCollectionInProgress = new DynamicVariable[Boolean](false)

  /**
   * Every main-collection counter write goes through here as a Stat of label and name. With no
   * label it uses NoLabel, so the same name can be counted both with and without a label, as
   * logNonEmptyWrite does.
   */
  private def incrementCounter(counterName: String, count: Long = 1L, label: Label = NoLabel): Unit =
    NamespaceStats.collection.incr(Stat(label, counterName), count)

  /**
   * The chemist-collection twin of incrementCounter, with the same defaults.
   */
  private def incrementChemistCounter(counterName: String, count: Long = 1L, label: Label = NoLabel): Unit =
    NamespaceStats.collectionChemist.incr(Stat(label, counterName), count)

  /**
   * The gauge is a by-name parameter wrapped in a function, so the expression is evaluated again
   * each time the collection calls it. The gauge therefore follows the live value instead of a
   * snapshot taken at registration.
   */
  def addGauge(name: String, label: Label = NoLabel)(gauge: => Double): Unit =
    NamespaceStats.collection.addGauge(Stat(label, name), () => gauge)

  private def addChemistGauge(name: String, label: Label = NoLabel)(gauge: => Double) =
    NamespaceStats.collectionChemist.addGauge(Stat(label, name), () => gauge)

  /**
   * Returns the main collection's flushable counter for the name. Callers drive it with
   * startTiming and stopTiming using System.nanoTime values.
   */
  private def getCountingTimer(name: String, label: Label = NoLabel) =
    NamespaceStats.collection.getFlushableCounter(Stat(label, name))

  private def getChemistCountingTimer(name: String, label: Label = NoLabel) =
    NamespaceStats.collectionChemist.getFlushableCounter(Stat(label, name))

  /**
   * Clears only the main collection's gauge. The remove*Gauge methods pair it with a matching
   * GlobalStats removal.
   */
  private def removeGauge(name: String, label: Label = NoLabel): Unit =
    NamespaceStats.collection.clearGauge(Stat(label, name))

  /**
   * The clock starts when timeFuture is called, not when the future began. Because the future is
   * passed by value, work that ran before the call is not measured. andThen runs on success and on
   * failure alike and returns a future with the original result, so callers see no change. Elapsed
   * milliseconds are truncated to Int.
   */
  private def timeFuture[T](timerName: String, future: Future[T])(implicit ctx: ExecutionContext): Future[T] = {
    val startTime = System.currentTimeMillis()

    future.andThen {
      case result => {
        val endTime = System.currentTimeMillis()
        addMetric(timerName, (endTime - startTime).toInt)
      }
    }
  }

  /**
   * Adds one sample. The value is Int, so callers holding Long values convert with toInt first.
   */
  private def addMetric(metricName: String, value: Int, label: Label = NoLabel) = NamespaceStats.collection.addMetric(Stat(label, metricName), value)

  /**
   * Registers one gauge per live level. RT_CONCURRENTS is the only one also registered in the
   * chemist collection.
   */
  private def addGauges() = {
    addGauge(RT_CONCURRENTS)(numClients.get)
    addChemistGauge(RT_CONCURRENTS_CHEMIST)(numClients.get)
    addGauge(FORGE_CONCURRENTS)(numForgeClients.get)
    addGauge(LISTENER_TREE)(listenerTreeSize.get)
    addGauge(UNIQUE_VIEWS)(uniqueViewCount.get)
    addGauge(UNIQUE_VIEW_LOCATIONS)(uniqueViewLocationCount.get)
    addGauge(SECURITY_LISTENER_TREE)(securityListenerTreeSize.get)
    addGauge(AWAITING_WRITEABLE_CLIENTS)(awaitingWritableClients.sum)
  }

  /**
   * Writes up to three counters. With a securityLabel L and allowed false, the names end in
   * .appcheck.L.DENY.counter: once unlabelled, once labelled by app id, and, for requests other
   * than forge or console ones, once in the chemist collection.
   */
  def logAppcheckResult(sec: AppcheckStatus, allowed: Boolean, appIdLabel: String): Unit = {
    val resultLabelValue = if(allowed) "ALLOW" else "DENY"

    // Chemist counters are only emitted for requests that are neither forge nor console requests
    if(appIdLabel != "[forge]" && appIdLabel != JsonWebToken.CONSOLE_APPID) {
      incrementChemistCounter(APPCHECK_PREFIX_CHEMIST + "." + sec.securityLabel + "." + resultLabelValue + ".counter")
    }
    incrementCounter(APPCHECK_PREFIX + "." + sec.securityLabel + "." + resultLabelValue + ".counter")
    incrementCounter(APPCHECK_PREFIX + "." + sec.securityLabel + "." + resultLabelValue + ".counter", 1, AppId(appIdLabel))
  }

  /**
   * Builds the full chemist name. For example, a read denied with no errors under the canary
   * ruleset gives logName.rules_evaluation.read.deny.canary.
   */
  private def ruleEvaluationStat(rulesMethod: RulesMethod.Val, rulesResult: RulesResult.Val, rulesVersion: RulesLabel.Val): String =
    RULE_EVALUATION_PREFIX_CHEMIST + "." + rulesMethod.name + "." + rulesResult.name + "." + rulesVersion.name

  /**
   * The view counters only move by one per call, and nothing stops them going below zero.
   * clearViewCounts resets both to zero.
   */
  def logRemovedView(): Unit = uniqueViewCount.decrementAndGet()

  def logAddedView(): Unit = uniqueViewCount.incrementAndGet()

  def logAddedViewLocation(): Unit = uniqueViewLocationCount.incrementAndGet()

  def logRemovedViewLocation(): Unit = uniqueViewLocationCount.decrementAndGet()

  /**
   * Called once the namespace is unloaded: its stats are marked so that the next purge of the
   * collections drops them, unless a new instance for the namespace registers them again first.
   */
  def deinit(): Unit = {
    // Each prefix is stored as a key paired with the Unit value, so the entry only records the
    // prefix.
    NamespaceStats.collection.prefixesToClear.underlying += (ns.statsName -> (()))
    NamespaceStats.collectionChemist.prefixesToClear.underlying += (ns.logName -> (()))
  }

  /**
   * Resets only the two view levels. Client counts and listener tree sizes keep their values.
   */
  def clearViewCounts() = {
    uniqueViewCount.set(0)
    uniqueViewLocationCount.set(0)
  }

  /**
   * The message log is kept in GlobalStats keyed by ns.namespace; these three methods only forward
   * to it.
   */
  def addMessageLog(log: ActorMessageLog[NamespaceEnvelope]) = GlobalStats.addMessageLog(ns.namespace, log)

  def removeMessageLog() = GlobalStats.removeMessageLog(ns.namespace)

  def actorMessageLog: Option[ActorMessageLog[NamespaceEnvelope]] = GlobalStats.getMessageLog(ns.namespace)

  def nonForgeConcurrents: Int = numClients.get

  def forgeConcurrents: Int = numForgeClients.get

  /**
   * Makes two separate atomic reads, so a client counted between them can make the total differ
   * from any single moment's state.
   */
  def totalConcurrents: Int = numClients.get + numForgeClients.get

  /**
   * One counter family per init source. For example, a source whose statName is S adds one to
   * statsName.activation.S.count and adds waitMs, initMs and leaseLeftMs to the matching .waitms,
   * .initms and .leaseleftms counters. GlobalStats receives the same four values.
   */
  def logActivation(source: FbkvInitSource, waitMs: Long, initMs: Long, leaseLeftMs: Long) = {
    val src = source.statName
    incrementCounter(s"${ns.statsName}.activation.${src}.count")
    incrementCounter(s"${ns.statsName}.activation.${src}.waitms", waitMs)
    incrementCounter(s"${ns.statsName}.activation.${src}.initms", initMs)
    incrementCounter(s"${ns.statsName}.activation.${src}.leaseleftms", leaseLeftMs)
    GlobalStats.logActivation(source, waitMs, initMs, leaseLeftMs)
  }

  /**
   * Each client that starts waiting should be matched by one logNotAwaitingWritablility call, so
   * the LongAdder's sum stays equal to the number waiting.
   */
  def logAwaitingWritablility() = {
    awaitingWritableClients.increment
  }

  def logNotAwaitingWritablility() = {
    awaitingWritableClients.decrement
  }

  def logConcurrentsOverage() = incrementCounter(CONCURRENTS_OVERAGE)

  def logReusedSslSession() = {
    incrementCounter(REUSED_SSL_SESSION)
    incrementChemistCounter(REUSED_SSL_SESSION_CHEMIST)
  }

  def logSslHandshake() = {
    incrementCounter(SSL_HANDSHAKE)
    incrementChemistCounter(SSL_HANDSHAKE_CHEMIST)
  }

  def logExpiredMessage() = incrementCounter(EXPIRED_MESSAGE)

  def logOverdueMessage() = incrementCounter(OVERDUE_MESSAGE)

  /**
   * Counts the write twice: unlabelled, and labelled with the client's appIdLabel, or "[unknown]"
   * when there is no ClientInfo.
   */
  def logNonEmptyWrite(clientInfo: Option[ClientInfo]) = {
    incrementCounter(NON_EMPTY_WRITES, 1)

    val appId = clientInfo.map(_.appIdLabel).getOrElse("[unknown]")
    incrementCounter(NON_EMPTY_WRITES, 1, AppId(appId))
  }

  /**
   * exists is false for None, so reads with no ClientInfo are counted as non-forge. The labelled
   * count uses "[unknown]" in that case, as in logNonEmptyWrite.
   */
  def logNonEmptyRead(clientInfo: Option[ClientInfo]) = {
    incrementCounter(NONEMPTY_READS, 1)
    if (!clientInfo.exists(_.isForgeRequest)) {
      incrementCounter(NONFORGE_NONEMPTY_READS, 1)
    }

    val appId = clientInfo.map(_.appIdLabel).getOrElse("[unknown]")
    incrementCounter(NONEMPTY_READS, 1, AppId(appId))
  }

  /**
   * Counts the put as a realtime set in the chemist collection and as one of ALL_WRITES.
   * logRealtimePutWithServerValue only marks the variant and does not count a write.
   */
  def logRealtimePut() = {
    incrementCounter(RT_PUT)
    incrementChemistCounter(OP_TYPE_REALTIME_SET_CHEMIST)
    incrementCounter(ALL_WRITES)
    GlobalStats.logRealtimePut()
  }

  def logRealtimePutWithServerValue() = incrementCounter(RT_PUT_WITH_SV)

  def logRealtimeMerge() = {
    incrementCounter(RT_MERGE)
    incrementChemistCounter(OP_TYPE_REALTIME_UPDATE_CHEMIST)
    incrementCounter(ALL_WRITES)
    GlobalStats.logRealtimeMerge()
  }

  def logRealtimeMergeWithServerValue() = incrementCounter(RT_MERGE_WITH_SV)

  def logSingleLocationWrite() = incrementCounter(SINGLE_LOCATION_WRITES)

  def logMultiLocationWrite() = incrementCounter(MULTI_LOCATION_WRITES)

  /**
   * Both counters add the given amount, so they total nodes and bytes across all incoming
   * snapshots.
   */
  def logSnapshotNodesIncoming(nodes: Int) = incrementCounter(PERSISTENCE_SNAPSHOT_NODES_INCOMING_COUNT, nodes)

  def logSnapshotBytesIncoming(bytes: Int) = incrementCounter(PERSISTENCE_SNAPSHOT_BYTES_INCOMING_COUNT, bytes)

  /**
   * Splits a Long into chunks of at most Int.MaxValue and increments once per chunk. For example,
   * 5,000,000,000 becomes 2147483647, 2147483647 and 705032706. Zero or negative targets skip the
   * loop and record nothing.
   */
  def incrementChemistCounterWithLong(counterName: String, target: Long) = {
    var left = target
    var some: Long = 0L
    while (left > 0) {
      some = Math.min(left, Int.MaxValue)
      incrementChemistCounter(counterName, some.toInt)
      left -= some
    }
  }

  /**
   * Listen and get each count in the main collection, in the chemist operation-type collection and
   * in GlobalStats.
   */
  def logRealtimeListen() = {
    incrementCounter(RT_LISTEN)
    incrementChemistCounter(OP_TYPE_REALTIME_LISTEN_CHEMIST)
    GlobalStats.logRealtimeListen()
  }

  def logCompoundListen() = {
    incrementCounter(RT_COMPOUND_LISTEN)
    GlobalStats.logCompoundListen()
  }

  def logCompoundHash() = {
    incrementCounter(RT_COMPOUND_HASH)
    GlobalStats.logCompoundListen()
  }

  def logUntaggedListen() = {
    incrementCounter(RT_UNTAGGED_LISTEN)
    GlobalStats.logUntaggedListen()
  }

  def logRealTimeOnDisconnectPut() = {
    incrementCounter(RT_ONDISCONNECT_PUT)
    incrementChemistCounter(OP_TYPE_ONDISCONNECT_SET_CHEMIST)
    GlobalStats.logRealTimeOnDisconnectPut()
  }

  def logRealTimeOnDisconnectMerge() = {
    incrementCounter(RT_ONDISCONNECT_MERGE)
    incrementChemistCounter(OP_TYPE_ONDISCONNECT_UPDATE_CHEMIST)
    GlobalStats.logRealTimeOnDisconnectMerge()
  }

  def logRealTimeOnDisconnectCancel() = {
    incrementCounter(RT_ONDISCONNECT_CANCEL)
    incrementChemistCounter(OP_TYPE_ONDISCONNECT_CANCELLED_CHEMIST)
    GlobalStats.logRealTimeOnDisconnectCancel()
  }

  /**
   * Counted only in the main collection, unlike the other onDisconnect operations, which also have
   * chemist and global counters.
   */
  def logRealTimeOnDisconnectPruned() = incrementCounter(RT_ONDISCONNECT_PRUNED)

  def logRealtimeGet() = {
    incrementCounter(RT_GET)
    incrementChemistCounter(OP_TYPE_REALTIME_GET_CHEMIST)
    GlobalStats.logRealtimeGet()
  }

  /**
   * Unlisten has no main-collection counter; only the chemist operation type and GlobalStats
   * record it.
   */
  def logRealtimeUnListen() = {
    incrementChemistCounter(OP_TYPE_REALTIME_UNLISTEN_CHEMIST)
    GlobalStats.logRealtimeUnListen()
  }

  def logRealtimeUnauth() = GlobalStats.logRealtimeUnauth()

  /**
   * The count is bumped before f runs, so every call is counted whatever f does. Elapsed
   * nanoseconds become microseconds: 2,500,000 ns adds 2500. When isPrefetch is set, the stat gets
   * a ".prefetch" suffix.
   */
  def timeTriggerEvaluation[T](isPrefetch: Boolean)(f: => T): T = {
    incrementCounter(TR_EVAL_COUNT)

    StatsHelper.timeOperationNano(f) { nanos =>
      var evalUS = TR_EVAL_USEC_TIME
      if (isPrefetch) {
        evalUS = withPrefetchSuffix(evalUS)
      }
      incrementCounter(evalUS, (nanos / 1000).toInt)
    }
  }

  /**
   * The trigger type becomes part of the name. A type T gives statsName.T.send_rejected, and
   * GlobalStats gets the same event.
   */
  def logTriggerRejected(triggerType: String) = {
    incrementCounter(ns.statsName + "." + triggerType + ".send_rejected")
    GlobalStats.logTriggerRejected(triggerType)
  }

  def logTriggerSpecsFired(triggerType: String) = {
    incrementCounter(ns.statsName + "." + triggerType + ".specs_fired")
    GlobalStats.logTriggerSpecsFired(triggerType)
  }

  def logFunctionPayloadBytes(triggerType: String, bytes: Int) = {
    incrementCounter(ns.statsName + "." + triggerType + ".payload_bytes", bytes)
    GlobalStats.logFunctionPayloadBytes(triggerType, bytes)
  }

  def logTriggerExecutionRetry(triggerType: String) = {
    incrementCounter(ns.statsName + "." + triggerType + ".send_retried")
    GlobalStats.logTriggerExecutionRetry(triggerType)
  }

  def logTriggerExecutionFailure(triggerType: String) = {
    incrementCounter(ns.statsName + "." + triggerType + ".send_failed")
    GlobalStats.logTriggerExecutionFailure(triggerType)
  }

  /**
   * Three counters: a success count, the send time and the total processing time. Both times are
   * added exactly as passed, in whatever unit the caller uses.
   */
  def logTriggerExecutionSuccess(triggerType: String, send: Long, total: Long) = {
    incrementCounter(ns.statsName + "." + triggerType + ".send_success")
    incrementCounter(ns.statsName + "." + triggerType + ".send_time", send)
    incrementCounter(ns.statsName + "." + triggerType + ".processing_time", total)
    GlobalStats.logTriggerExecutionSuccess(triggerType, send, total)
  }

  def logDataUpdate() = {
    GlobalStats.logDataUpdate()
    incrementCounter(RT_DATA_UPDATE)
  }

  def logSuccessfulTransaction() = {
    GlobalStats.logSuccessfulTransaction()
    incrementCounter(PERSISTENCE_TRANSACTION_SUCCESS)
  }

  def logFailedTransaction() = {
    GlobalStats.logFailedTransaction()
    incrementCounter(PERSISTENCE_TRANSACTION_FAIL)
  }

  /**
   * Implements NamespaceBandwidthRecorder and writes both collections with the same Int amount.
   */
  def logOutgoingBytes(bytes: Int) = {
    incrementCounter(OUTGOING_BYTES, bytes)
    incrementChemistCounter(OUTGOING_BYTES_CHEMIST, bytes)
  }

  /**
   * The main counter takes the Long as is, while the chemist side goes through
   * incrementChemistCounterWithLong, so large totals are added in Int-sized pieces.
   */
  def logOutgoingPayloadBytes(bytes: Long) = {
    incrementCounter(OUTGOING_PAYLOAD_BYTES, bytes)
    incrementChemistCounterWithLong(OUTGOING_PAYLOAD_BYTES_CHEMIST, bytes)
  }

  /**
   * Records the size as a sample, counts one response in the chemist collection, and advances
   * responseRate's window count from WindowedRateLimiting.
   */
  def logRestResponseSize(bytes: Int) = {
    addMetric(REST_RESPONSE_SIZE, bytes)
    incrementChemistCounter(RESPONSE_COUNT_CHEMIST)
    responseRate.incrementWindow()
  }

  def logRealtimeResponseSize(bytes: Int) = {
    addMetric(RT_RESPONSE_SIZE, bytes)
    incrementChemistCounter(RESPONSE_COUNT_CHEMIST)
    responseRate.incrementWindow()
  }

  def logRealtimeWriteDelay(millis: Int) = addMetric(RT_WRITE_DELAY, millis)

  /**
   * Adds to a counter, so repeated startups sum their times rather than keeping the latest one.
   */
  def logStartupTime(millis: Int) = incrementCounter(STARTUP_TIME_MILLIS, millis)

  /**
   * Inside this method numClients is the parameter, which hides the private field of the same
   * name.
   */
  def fanoutSize(numClients: Int) = addMetric(RT_FANOUT, numClients)

  def logIncomingBytes(bytes: Int) = incrementCounter(INCOMING_BYTES, bytes)

  /**
   * When the flag is off, f runs with no measurement and its result is returned directly. When it
   * is on, the kilobytes StatsHelper reports go to GlobalStats and to ALLOCATIONS_DECODING.
   * Decoding and encoding share the logEncodingAllocations flag.
   */
  def measureDecodingBytesAllocated[T](f: => T): T =
    if (logEncodingAllocations.get()) {
      StatsHelper.measureAllocatedKilobytes(f) { kilobytes =>
        GlobalStats.measureDecodingBytesAllocated(kilobytes)
        incrementCounter(ALLOCATIONS_DECODING, kilobytes)
      }
    } else {
      f
    }

  def measureEncodingBytesAllocated[T](f: => T): T =
    if (logEncodingAllocations.get()){
      StatsHelper.measureAllocatedKilobytes(f){ kilobytes =>
        GlobalStats.measureEncodingBytesAllocated(kilobytes)
        incrementCounter(ALLOCATIONS_ENCODING, kilobytes)
      }
    } else {
      f
    }

  /**
   * Gated by logByteAllocations, not by logEncodingAllocations, so handle-message and
   * broadcast-receive measurement can be switched apart from encoding.
   */
  def measureNamespaceHandleMessageBytesAllocated[T](f: => T): T =
    if (logByteAllocations.get()) {
      StatsHelper.measureAllocatedKilobytes(f) { kilobytes =>
        GlobalStats.measureNamespaceHandleMessageBytesAllocated(kilobytes)
        incrementCounter(ALLOCATIONS_NAMESPACE_ACTOR_HANDLE_MESSAGE, kilobytes)
      }
    } else {
      f
    }

  def measureBroadcastReceiveBytesAllocated[T](f: => T): T =
    if(logByteAllocations.get()) {
      StatsHelper.measureAllocatedKilobytes(f) { kilobytes =>
        GlobalStats.measureBroadcastReceiveBytesAllocated(kilobytes)
        incrementCounter(ALLOCATIONS_BROADCAST_RECEIVE, kilobytes)
      }
    } else {
      f
    }

  /**
   * Every sample goes into queue_all. Envelopes for which BoundedNamespaceOperationsQueue.priority
   * returns empty also go into queue_non_priority.
   */
  def logOperationQueueLatency(env: NamespaceEnvelope, latency: Int): Unit = {
    addMetric(LATENCY_QUEUE_ALL, latency)
    if (BoundedNamespaceOperationsQueue.priority(env).isEmpty) {
      addMetric(LATENCY_QUEUE_NON_PRIORITY, latency)
    }
  }

  /**
   * The operation's latency is kept twice under the same name: once as a distribution sample and
   * once added to a counter, which gives a running total of milliseconds. LATENCY_ALL and
   * GlobalStats also get it.
   */
  def logOperationLatency(name: String, latency: Int): Unit = {
    addMetric(LATENCY_ALL, latency)

    val metricName = LATENCY_PREFIX + "." + name
    addMetric(metricName, latency)
    incrementCounter(metricName, latency)
    GlobalStats.trackLatency(name, latency)
  }

  /**
   * The Long latency is truncated to Int for addMetric.
   */
  def logDataClientQueueLatency(latency: Long): Unit = addMetric(DATA_CLIENT_QUEUE_LATENCY, latency.toInt)

  def logRejectedDataClientMessage(): Unit = incrementCounter(DATA_CLIENT_QUEUE_REJECTED_COUNT)

  def logSlowOperation(latencyMillis: Int): Unit = {
    incrementCounter(HIGH_LATENCY_TIME, latencyMillis)
    incrementCounter(HIGH_LATENCY_OPERATIONS)
  }

  /**
   * Counts the connection with a platform label. It then picks native or web from uaType, and
   * picks a chemist client type from the operating system: four devices use their own names, the
   * admin variants fold into Jvm and Node, and everything else counts as unknown.
   */
  def logUserAgentConnected(ua: UserAgentSummary): Unit = {
    incrementCounter(ns.statsName + ".connected", 1, ClientPlatform(ua.toStatsString))

    ua.uaType match {
      case UserAgentSummary.Platform.Native => incrementCounter(NATIVE_ACCESS_TOTAL)
      case _ => incrementCounter(WEB_ACCESS_TOTAL)
    }

    ua.operatingSystem match {
      case UserAgentSummary.Device.Android | UserAgentSummary.Device.Ios |
           UserAgentSummary.Device.Jvm | UserAgentSummary.Device.Node =>
        incrementChemistCounter(CLIENT_TYPE_PREFIX_CHEMIST + ua.operatingSystem.name)
      case UserAgentSummary.Device.AdminJava =>
        incrementChemistCounter(CLIENT_TYPE_CHEMIST_JVM)
      case UserAgentSummary.Device.AdminNode =>
        incrementChemistCounter(CLIENT_TYPE_CHEMIST_NODE)
      case _ =>
        incrementChemistCounter(CLIENT_TYPE_CHEMIST_UNKNOWN)
    }
  }

  /**
   * Does nothing for None. For any user agent present, it counts an access labelled with the
   * agent's stats string.
   */
  def logNativeAccess(userAgent: Option[UserAgentSummary]) = {
    for (ua <- userAgent) {
      incrementCounter(ns.statsName + ".accessed", 1, ClientPlatform(ua.toStatsString))
    }
  }

  def logClientKilledForPendingBytes() = {
    incrementCounter(KILLED_CLIENTS_FROM_PENDING_BYTES)
    GlobalStats.logClientKilledForPendingBytes()
  }

  def logForgeClientCount() = incrementCounter(FORGE_CLIENT)

  /**
   * Forge clients only move the local count. Other clients also move the realtime concurrent total
   * in GlobalStats, so the global figure counts non-forge clients only.
   */
  def incrementClientCount(isForgeClient: Boolean): Unit = {
    if (isForgeClient) {
      numForgeClients.incrementAndGet()
    } else {
      numClients.incrementAndGet()
      GlobalStats.incrRealtimeConcurrentFromNSStats()
    }
  }

  /**
   * getAndSet reads and clears the count in one step, and the old value is then taken off
   * GlobalStats. For example, 7 clients gives a GlobalStats change of -7, keeping the global total
   * in step with this namespace going to zero.
   */
  def zeroClientCounts(): Unit = {
    numForgeClients.set(0)
    val oldNumClients = numClients.getAndSet(0)
    GlobalStats.addRealtimeConcurrentFromNSStats(-oldNumClients)
  }

  def decrementClientCount(isForgeClient: Boolean): Unit = {
    if (isForgeClient) {
      numForgeClients.decrementAndGet()
    } else {
      numClients.decrementAndGet()
      GlobalStats.decrRealtimeConcurrentFromNSStats()
    }
  }

  /**
   * The endpoint string is appended after "endpoint.", so each distinct string becomes its own
   * counter.
   */
  def logHttpEndpointHit(endpoint: String) = incrementCounter(HTTP_ENDPOINT_PREFIX + endpoint)

  def logProfilerConnection() = incrementCounter(PROFILER_ENDPOINT)

  /**
   * REST reads count in the main collection, the chemist operation type and GlobalStats, but not
   * in ALL_WRITES.
   */
  def logRestGet() = {
    incrementCounter(REST_GET)
    incrementChemistCounter(OP_TYPE_REST_GET_CHEMIST)
    GlobalStats.logRestGet()
  }

  def logRestGetShallow() = {
    incrementCounter(REST_GET_SHALLOW)
    incrementChemistCounter(OP_TYPE_REST_GET_SHALLOW_CHEMIST)
    GlobalStats.logRestGetShallow()
  }

  /**
   * Each REST write verb also bumps ALL_WRITES, alongside its own counter, its chemist operation
   * type and GlobalStats.
   */
  def logRestPut() = {
    incrementCounter(REST_PUT)
    incrementChemistCounter(OP_TYPE_REST_PUT_CHEMIST)
    incrementCounter(ALL_WRITES)
    GlobalStats.logRestPut()
  }

  def logRestPost() = {
    incrementCounter(REST_POST)
    incrementChemistCounter(OP_TYPE_REST_POST_CHEMIST)
    incrementCounter(ALL_WRITES)
    GlobalStats.logRestPost()
  }

  def logRestPatch() = {
    incrementCounter(REST_PATCH)
    incrementChemistCounter(OP_TYPE_REST_PATCH_CHEMIST)
    incrementCounter(ALL_WRITES)
    GlobalStats.logRestPatch()
  }

  def logRestDelete() = {
    incrementCounter(REST_DELETE)
    incrementChemistCounter(OP_TYPE_REST_DELETE_CHEMIST)
    incrementCounter(ALL_WRITES)
    GlobalStats.logRestDelete()
  }

  def logRestStreamDataUpdate() = incrementCounter(REST_STREAM_DATA_UPDATE)

  def logRestUnexpectedActorMsgResponse() = {
    incrementCounter(REST_UNEXPECTED_ACTOR_MSG_RESPONSE)
    GlobalStats.logRestUnexpectedActorMsgResponse()
  }

  /**
   * The ETag and If-Match family each bump one namespace counter and one GlobalStats counter.
   */
  def logRestTransactionsETagGet() = {
    incrementCounter(REST_TRANSACTIONS_ETAG_GET)
    GlobalStats.logRestTransactionETagGet()
  }

  def logRestTransactionsETagPut() = {
      incrementCounter(REST_TRANSACTIONS_ETAG_PUT)
      GlobalStats.logRestTransactionsETagPut()
  }

  def logRestTransactionsETagPost() = {
    incrementCounter(REST_TRANSACTIONS_ETAG_POST)
    GlobalStats.logRestTransactionsETagPost()
  }

  def logRestTransactionsETagPatch() = {
      incrementCounter(REST_TRANSACTIONS_ETAG_PATCH)
      GlobalStats.logRestTransactionsETagPatch()
  }

  def logRestTransactionsETagDelete() = {
      incrementCounter(REST_TRANSACTIONS_ETAG_DELETE)
      GlobalStats.logRestTransactionsETagDelete()
  }

  def logRestTransactionsHashFailure() = {
    incrementCounter(REST_TRANSACTIONS_HASH_FAILURE)
    GlobalStats.logRestTransactionHashFailure()
  }

  def logRestTransactionsIfNoneMatchGet() = {
      incrementCounter(REST_TRANSACTIONS_IF_NONE_MATCH_GET)
      GlobalStats.logRestTransactionsIfNoneMatchGet()
  }

  def logRestTransactionsIfMatchPut() = {
    incrementCounter(REST_TRANSACTIONS_IF_MATCH_PUT)
    GlobalStats.logRestTransactionsIfMatchPut()
  }

  def logRestTransactionsIfNoneMatchPut() = {
      incrementCounter(REST_TRANSACTIONS_IF_NONE_MATCH_PUT)
      GlobalStats.logRestTransactionsIfNoneMatchPut()
  }

  def logRestTransactionsIfMatchDelete() = {
      incrementCounter(REST_TRANSACTIONS_IF_MATCH_DELETE)
      GlobalStats.logRestTransactionsIfMatchDelete()
  }

  /**
   * File uploads count as writes in ALL_WRITES too.
   */
  def logFileUpload() = {
    incrementCounter(FILE_UPLOAD)
    incrementCounter(ALL_WRITES)
    GlobalStats.logFileUpload()
  }

  /**
   * The default of 1 counts one query; a caller can pass a larger number to count one query shape
   * for several clients at once.
   */
  def logQueryIndexed(numClients: Int = 1) = {
    incrementCounter(QUERY_INDEXED, numClients)
    GlobalStats.logQueryIndexed(numClients)
  }

  def logQueryUnindexed(numClients: Int = 1) = {
    incrementCounter(QUERY_UNINDEXED, numClients)
    GlobalStats.logQueryUnindexed(numClients)
  }

  def logQueryLimit() = {
    incrementCounter(QUERY_LIMIT)
    GlobalStats.logQueryLimit()
  }

  def logQuerySimpleLimit() = {
    incrementCounter(QUERY_SIMPLE_LIMIT)
    GlobalStats.logQuerySimpleLimit()
  }

  def logQueryRange() = {
    incrementCounter(QUERY_RANGE)
    GlobalStats.logQueryRange()
  }

  def logQueryEquality() = {
    incrementCounter(QUERY_EQUALITY)
    GlobalStats.logQueryEquality()
  }

  def logQueryOrderedByPriority() = {
    incrementCounter(QUERY_ORDERED_BY_PRIORITY)
    GlobalStats.logQueryOrderedByPriority()
  }

  def logQueryOrderedByKey() = {
    incrementCounter(QUERY_ORDERED_BY_KEY)
    GlobalStats.logQueryOrderedByKey()
  }

  def logQueryOrderedByValue() = {
    incrementCounter(QUERY_ORDERED_BY_VALUE)
    GlobalStats.logQueryOrderedByValue()
  }

  def logQueryOrderedByChild(numClients: Int = 1) = {
    incrementCounter(QUERY_ORDERED_BY_CHILD, numClients)
    GlobalStats.logQueryOrderedByChild(numClients)
  }

  /**
   * The same amount goes to both collections.
   */
  def logFirestoreEstimationDocumentWriteCount(firestoreEstimationNumWrites: Int) = {
    incrementCounter(FS_DOCUMENT_WRITE, firestoreEstimationNumWrites)
    incrementChemistCounter(FS_DOCUMENT_WRITE_CHEMIST, firestoreEstimationNumWrites)
  }

  def logFirestoreEstimationDocumentReadCount(numNonLeafRootChildrenReads: Int) = {
    incrementCounter(FS_DOCUMENT_READ, numNonLeafRootChildrenReads)
    incrementChemistCounter(FS_DOCUMENT_READ_CHEMIST, numNonLeafRootChildrenReads)
  }

  def logFirestoreEstimationDocumentReadNonForgeCount(numNonLeafRootChildrenReads: Int) = {
    incrementCounter(FS_DOCUMENT_READ_NON_FORGE, numNonLeafRootChildrenReads)
    incrementChemistCounter(FS_DOCUMENT_READ_NON_FORGE_CHEMIST, numNonLeafRootChildrenReads)
  }

  def logRulesDeploy() = incrementCounter(RULES_DEPLOY_COUNT)

  /**
   * Maps the read outcome and ruleset label to the names used by ruleEvaluationStat, then counts
   * one evaluation in the chemist collection.
   */
  def logRulesReadResult(readResult: ReadResult, rulesetLabel: RulesetLabel): Unit = {
    incrementChemistCounter(ruleEvaluationStat(
      RulesMethod.read,
      RulesResult.readResultToValue(readResult),
      RulesLabel.rulesetLabelToResult(rulesetLabel)))
  }

  /**
   * Log write outcomes and byte totals go to GlobalStats first, then to the namespace counters.
   */
  def logLogWriteSuccess() = {
    GlobalStats.logLogWriteSuccess()
    incrementCounter(LOG_WRITE_SUCCESS)
  }

  def logLogWriteFailed() = {
    GlobalStats.logLogWriteFailed()
    incrementCounter(LOG_WRITE_FAILED)
  }

  def logLogWriteBytes(n: Int) = {
    GlobalStats.logLogWriteBytes(n)
    incrementCounter(LOG_WRITE_BYTES, n)
  }

  def logRulesWriteResult(writeResult: WriteResult, rulesetLabel: RulesetLabel) =
    incrementChemistCounter(ruleEvaluationStat(
      RulesMethod.write,
      RulesResult.writeResultToValue(writeResult),
      RulesLabel.rulesetLabelToResult(rulesetLabel)))

  /**
   * The identity provider string is appended to the name. For example, idp "x" with changed
   * results counts under statsName.rules.idp_discrepancy.affected.x.
   */
  def rulesIdpDiscrepancy(evaluationResultChanges: Boolean, idp: String) =
    if (evaluationResultChanges) incrementCounter(RULES_IDP_DISCREPANCY_AFFECTED + "." + idp)
    else incrementCounter(RULES_IDP_DISCREPANCY_NOT_AFFECTED + "." + idp)

  /**
   * Times f in nanoseconds and passes canReadInProgress to the helper. The same duration is added
   * twice: divided by 1,000,000 as milliseconds and by 1000 as microseconds. For example,
   * 2,500,000 ns adds 2 and 2500.
   */
  def timeRulesCanReadOperation[T](f: => T): T = {
    StatsHelper.timeOperationNano(f, canReadInProgress) { nanos =>
      incrementCounter(RULES_CANREAD_TIME, (nanos / 1000000).toInt)
      incrementCounter(RULES_CANREAD_USEC_TIME, (nanos / 1000).toInt)
    }
  }

  /**
   * Reevaluation and rules transaction timings are kept only in microseconds.
   */
  def timeReevalation[T](f: => T): T = {
    StatsHelper.timeOperationNano(f) { nanos =>
      incrementCounter(RULES_REEVALUATE_USEC_TIME, (nanos / 1000).toInt)
    }
  }

  def timeRulesTransaction[T](f: => T): T = {
    StatsHelper.timeOperationNano(f) { nanos =>
      incrementCounter(RULES_TRANSACTION_USEC_TIME, (nanos / 1000).toInt)
    }
  }

  /**
   * Like the canRead timer, but only microseconds are recorded, and the stat gets a ".prefetch"
   * suffix for prefetch writes.
   */
  def timeRulesCanWriteOperation[T](isPrefetch: Boolean)(f: => T): T =
    StatsHelper.timeOperationNano(f, canWriteInProgress) { nanos =>
      var canWriteUS = RULES_CANWRITE_USEC_TIME
      if (isPrefetch) {
        canWriteUS = withPrefetchSuffix(canWriteUS)
      }
      incrementCounter(canWriteUS, (nanos / 1000).toInt)
    }

  /**
   * The query and broadcast timers pass their in-progress flags to StatsHelper and add the
   * reported time to one counter each.
   */
  def timeQueryOperation[T](f: => T): T = StatsHelper.timeOperation(f, queryInProgress)(incrementCounter(QUERY_TIME, _))

  def timeBroadcastOperation[T](f: => T): T = StatsHelper.timeOperation(f, broadcastInProgress)(incrementCounter(BROADCAST_TIME, _))

  /**
   * The same time is added to the main and chemist broadcast actor counters.
   */
  def timeBroadcastActor(f: => Unit): Unit =
    StatsHelper.timeOperation(f) { time =>
      incrementCounter(BROADCAST_ACTOR_TIME, time)
      incrementChemistCounter(BROADCAST_ACTOR_TIME_CHEMIST, time)
    }

  /**
   * For a batch of 5 messages of type M: one batch under namespace_actor_batch.M, 5 under
   * namespace_actor_count.M, 5 added to the overall throughput, and 1 added to the overall batch
   * count.
   */
  def onNamespaceActorBatch(numMessages: Int, statName: MessageName): Unit = {
    incrementCounter(NAMESPACE_ACTOR_MESSAGE_BATCHES_PREFIX + statName)
    incrementCounter(NAMESPACE_ACTOR_MESSAGE_COUNT_PREFIX + statName, numMessages)
    incrementCounter(NAMESPACE_ACTOR_THROUGHPUT, numMessages)
    incrementCounter(NAMESPACE_ACTOR_BATCHES)
  }

  /**
   * Staging time is added in microseconds once the staging future completes.
   */
  def timeNamespaceActorStageWriteBatch[T](f: => Future[T])(implicit ctx: ExecutionContext): Future[T] =
    StatsHelper.timeOperationNanoAsync(f) { nanos =>
      incrementCounter(BATCHED_WRITE_STAGING_USEC_TIME, nanos / 1000)
    }

  /**
   * Runs completeTimers exactly once per call. If f throws before returning a future, the timers
   * are completed and the exception is rethrown. Otherwise they are completed in onComplete, on
   * ctx, whether the future succeeds or fails. The returned future is the one f produced.
   */
  def timeWithFuture[T](f: => Future[T])(completeTimers: => Unit)(implicit ctx: ExecutionContext): Future[T] = {
    val fut = try {
      f
    } catch {
      case t: Throwable => {
        completeTimers
        throw t
      }
    }

    fut.onComplete {
      case _ => completeTimers
    }
    fut
  }

  /**
   * The heap estimate and the start time are taken before f runs. The batch timers then wrap
   * timeNamespaceActorMessage, so the per-message timers complete first and the batch counters
   * after. This holds both when the future completes and when f throws.
   */
  def onNamespaceActorWriteBatch[T](g: BatchedWritesGroup)(f: BatchedWritesGroup => Future[T])(implicit ctx: ExecutionContext): Future[T] = {
    val seq = g.ops
    val bytes = seq.foldRight(0L) { case (pair, accum) => accum + NamespaceEnvelopeHeapEstimator.estimate(pair.env) }

    val startTime = System.nanoTime()

    def completeTimers(): Unit = {
      val endTime = System.nanoTime()
      incrementCounter(BATCHED_WRITE_COUNT)
      incrementCounter(BATCHED_WRITE_SIZE, seq.size)
      incrementCounter(BATCHED_WRITE_BYTES, bytes)
      incrementCounter(BATCHED_WRITE_USEC_TIME, (endTime - startTime) / 1000)
    }
    timeWithFuture(timeNamespaceActorMessage(g.statName, isParallel = false) {
      f(g)
    })(completeTimers())
  }

  /**
   * The flushable timer is started before f and stopped in finally, so maintenance that throws is
   * still timed.
   */
  def timeNamespaceMaintenance[T](f: => T): T = {
    val flushable = getCountingTimer(PERSISTENCE_MAINTENANCE_MSEC_COUNT)

    val startTime = System.nanoTime()
    flushable.startTiming(startTime)
    try {
      f
    } finally {
      val endTime = System.nanoTime()
      flushable.stopTiming(endTime)
    }
  }

  /**
   * Adds elapsed milliseconds multiplied by the thread count. For example, 40 ms with 8 threads
   * adds 320.
   */
  def logParallelThreadTime[T](maxThreads: Long)(f: => Future[T])(implicit ctx: ExecutionContext): Future[T] =
    StatsHelper.timeOperationAsync(f) { ms =>
      incrementCounter(MAX_PARALLEL_THREAD_TIME_MILLIS, ms * maxThreads)
    }

  /**
   * Starts four timers with one start time, main and chemist, overall and per message type.
   * completeTimers stops them with one end time, so all four record the same duration. Parallel
   * messages also add the elapsed milliseconds to TOTAL_PARALLEL_THREAD_TIME_MILLIS.
   */
  def timeNamespaceActorMessage[T](messageType: MessageName, isParallel: Boolean)(f: => Future[T])(implicit ctx: ExecutionContext): Future[T] = {
    val nsActorTime = getCountingTimer(NAMESPACE_ACTOR_TIME)
    val nsActorMsgTime = getCountingTimer(NAMESPACE_ACTOR_MESSAGE_TIME + messageType)

    val chemistActorTime = getChemistCountingTimer(NAMESPACE_ACTOR_TIME_CHEMIST)
    val chemistActorMsgTime = getChemistCountingTimer(NAMESPACE_ACTOR_MESSAGE_TIME_CHEMIST + messageType)

    val startTime = System.nanoTime()

    nsActorTime.startTiming(startTime)
    nsActorMsgTime.startTiming(startTime)
    chemistActorTime.startTiming(startTime)
    chemistActorMsgTime.startTiming(startTime)

    def completeTimers() {
      val endTime = System.nanoTime()
      nsActorTime.stopTiming(endTime)
      nsActorMsgTime.stopTiming(endTime)
      chemistActorTime.stopTiming(endTime)
      chemistActorMsgTime.stopTiming(endTime)

      if (isParallel) {
        incrementCounter(TOTAL_PARALLEL_THREAD_TIME_MILLIS, (endTime - startTime) / 1000000)
      }
    }

    timeWithFuture(f)(completeTimers())
  }

  /**
   * The sequential execution-context total is recorded in microseconds after the future completes.
   */
  def timeNamespaceBatchingActorOperation[T](f: => Future[T])(implicit ctx: ExecutionContext): Future[T] =
    StatsHelper.timeOperationNanoAsync(f) { nanos =>
      incrementCounter(NAMESPACE_SEQUENTIAL_EC_TOTAL_US, (nanos / 1000).toInt)
    }

  /**
   * Auth handling time is added as StatsHelper's async timer reports it.
   */
  def timeHandleAuth[T](f: => Future[T])(implicit ctx: ExecutionContext): Future[T] =
    StatsHelper.timeOperationAsync(f)(incrementCounter(HANDLE_AUTH_TIME, _))

  def logNamespaceFailure() = {
    incrementCounter(NAMESPACE_FAILURES)
    GlobalStats.logNamespaceFailure()
  }

  /**
   * The hash timer passes hashInProgress to StatsHelper.
   */
  def timeHashOperation[T](f: => T): T = StatsHelper.timeOperation(f, hashInProgress)(incrementCounter(HASH_TIME, _))

  /**
   * f is a by-name parameter in a single parameter list, so it is not run until StatsHelper runs
   * it. Every hash time goes to GlobalStats and the namespace counter, and hashes run in Netty are
   * also added to a second pair.
   */
  def timeTransactionsHash[T](inNetty: Boolean, f: => T): T = StatsHelper.timeOperation(f) { time =>
    GlobalStats.logTransactionsHashTime(time)
    incrementCounter(TRANSACTIONS_HASH_TIME_MILLIS, time)

    if (inNetty) {
      GlobalStats.logTransactionsHashInNettyTime(time)
      incrementCounter(TRANSACTIONS_HASH_IN_NETTY_TIME_MILLIS, time)
    }
  }

  def timeHandleTaggedListen[T](f: => T): T = StatsHelper.timeOperation(f)(incrementCounter(HANDLE_TAGGED_LISTEN_TIME, _))

  def timeHandleUntaggedListen[T](f: => T): T = StatsHelper.timeOperation(f)(incrementCounter(HANDLE_UNTAGGED_LISTEN_TIME, _))

  def recordSettingsSetDefaultWriteSizeLimit() =
    incrementCounter(SETTINGS_SET_DEFAULT_WRITE_SIZE_LIMIT_CALLS)

  def recordSettingsCreateRuleset() =
    incrementCounter(SETTINGS_CREATE_RULESET_CALLS)

  def recordSettingsSetRulesetLabels() =
    incrementCounter(SETTINGS_SET_RULESET_LABELS_CALLS)

  /**
   * Registers the mailbox gauge both locally and in GlobalStats under ns. removeMailboxGauge
   * removes both, so the two calls should be paired.
   */
  def addMailboxGauge(gauge: => Int): Unit = {
    addGauge(ROOT_MAILBOX)(gauge)
    GlobalStats.appendToGlobalRootMailboxGauges(ns, () => gauge)
  }

  def removeMailboxGauge() = {
    removeGauge(ROOT_MAILBOX)
    GlobalStats.removeFromGlobalRootMailboxGauges(ns)
  }

  /**
   * The broadcast mailbox gauge follows the same register-both, remove-both pairing as the root
   * mailbox.
   */
  def addBroadcastMailboxGauge(gauge: => Int): Unit = {
    addGauge(BROADCAST_MAILBOX)(gauge)
    GlobalStats.appendToGlobalBroadcastMailboxGauges(ns, () => gauge)
  }

  def removeBroadcastMailboxGauge() = {
    removeGauge(BROADCAST_MAILBOX)
    GlobalStats.removeFromGlobalBroadcastMailboxGauges(ns)
  }

  /**
   * The caller's expression is re-evaluated on each poll, so the gauge reports whatever the
   * disconnect cache holds at that time.
   */
  def addDisconnectBytesGauge(gauge: => Long) = addGauge(DISCONNECT_BYTES_CACHED)(gauge)

  def addDisconnectNodesGauge(gauge: => Long) = addGauge(DISCONNECT_NODES_CACHED)(gauge)

  def addDisconnectClientsGauge(gauge: => Long) = addGauge(DISCONNECT_CLIENTS_CACHED)(gauge)

  /**
   * Disconnect read-all counts documents and calls separately; logDisconnectClear can add several
   * clears at once.
   */
  def logDisconnectReadAllDocs(numDocs: Long) = incrementCounter(DISCONNECT_PERSISTENCE_READ_ALL_DOCS, numDocs)

  def logDisconnectReadAll() = incrementCounter(DISCONNECT_PERSISTENCE_READ_ALL)

  def logDisconnectClear(numClears: Long = 1L) = incrementCounter(DISCONNECT_PERSISTENCE_CLEAR_COUNT, numClears)

  def logDisconnectInsert() = incrementCounter(DISCONNECT_PERSISTENCE_INSERT_COUNT)

  def logDisconnectUpdate() = incrementCounter(DISCONNECT_PERSISTENCE_UPDATE_COUNT)

  def logDisconnectUpdateCredential() = incrementCounter(DISCONNECT_PERSISTENCE_UPDATE_CREDENTIAL_COUNT)

  /**
   * The operations queue count gauge is registered locally and in GlobalStats, and is removed from
   * both by removeOperationsQueueCountGauge.
   */
  def addOperationsQueueCountGauge(gauge: => Long) = {
    addGauge(OPERATIONS_QUEUE_COUNT)(gauge)
    GlobalStats.appendToOperationsQueueCountGauges(ns, () => gauge)
  }

  def removeOperationsQueueCountGauge() = {
    removeGauge(OPERATIONS_QUEUE_COUNT)
    GlobalStats.removeFromOperationsQueueCountGauges(ns)
  }

  /**
   * Samples only large queues: more than 100 messages, or more than 1,048,576 bytes of estimated
   * heap. A queue of 50 messages using 2 MB is sampled; one of 100 messages using 10 KB is not.
   */
  def logDataClientQueueSize(length: Long, heapSize: Long): Unit = {
    if (length > 100 || heapSize > StorageUnit.fromMegabytes(1).bytes) {
      addMetric(DATA_CLIENT_LARGE_QUEUES_LENGTH, length.toInt)
      addMetric(DATA_CLIENT_LARGE_QUEUES_HEAP_SIZE, heapSize.toInt)
    }
  }

  /**
   * Each call adds exactly one message, while the removal method subtracts a count. Callers that
   * add several messages must call this once per message to keep the two totals in step.
   */
  def registerDataClientMessagesAdded(heapSize: Long): Unit = {
    dataClientQueueBytesCount.addAndGet(heapSize)
    dataClientQueueMessagesCount.addAndGet(1L)
  }

  def registerDataClientMessagesRemoved(heapSize: Long, length: Long): Unit = {
    dataClientQueueBytesCount.addAndGet(-heapSize)
    dataClientQueueMessagesCount.addAndGet(-length)
  }

  def addDataClientQueueMessagesCount() = {
    addGauge(DATA_CLIENT_QUEUE_MESSAGES_COUNT)(dataClientQueueMessagesCount.get.toDouble)
    GlobalStats.appendToDataClientQueueMessagesGauges(ns, () => dataClientQueueMessagesCount.get.toDouble)
  }

  def removeDataClientQueueMessagesCount() = {
    removeGauge(DATA_CLIENT_QUEUE_MESSAGES_COUNT)
    GlobalStats.removeFromDataClientQueueMessagesGauges(ns)
  }

  def addDataClientQueueBytesCount() = {
    addGauge(DATA_CLIENT_QUEUE_BYTES_COUNT)(dataClientQueueBytesCount.get.toDouble)
    GlobalStats.appendToDataClientQueueBytesGauges(ns, () => dataClientQueueBytesCount.get.toDouble)
  }

  def removeDataClientQueueBytesCount() = {
    removeGauge(DATA_CLIENT_QUEUE_BYTES_COUNT)
    GlobalStats.removeFromDataClientQueueBytesGauges(ns)
  }

  def logMailboxOverflow() = incrementCounter(MAILBOX_OVERFLOW)

  def logNamespaceException() = {
    incrementCounter(NAMESPACE_ERRORS)
    GlobalStats.logException("namespace")
  }

  def logRejectedMessage() = incrementCounter(OPERATIONS_QUEUE_OVERFLOW)

  // Write throttling: which token kind ran out, messages turned away, and how long queued ones waited.
  def logRateLimitedByDocs(): Unit = incrementCounter(RATE_LIMITED_BY_DOCS)

  def logRateLimitedByBytes(): Unit = incrementCounter(RATE_LIMITED_BY_BYTES)

  def logRateLimitedByEventBytes(): Unit = incrementCounter(RATE_LIMITED_BY_EVENT_BYTES)

  def logRateReject(): Unit = incrementCounter(RATE_LIMIT_REJECTED)

  /**
   * The delay is truncated to Int and stored as a sample, so the delay distribution can be seen,
   * not only its total.
   */
  def logThrottledMessageDelayTime(millis: Long): Unit = addMetric(RATE_LIMIT_DELAY_MILLIS, millis.toInt)

  /**
   * Namespace and broadcast exceptions also count in GlobalStats under "namespace" and
   * "broadcast".
   */
  def logBroadcastException() = {
    incrementCounter(BROADCAST_ERRORS)
    GlobalStats.logException("broadcast")
  }

  def logBroadcastMailboxOverflow() = incrementCounter(BROADCAST_MAILBOX_OVERFLOW)

  def logTriggerMailboxOverflow() = incrementCounter(TRIGGER_MAILBOX_OVERFLOW)

  /**
   * One plain counter per auth outcome, with no GlobalStats forwarding.
   */
  def logSecretAuth() = incrementCounter(SECRET_AUTH)

  def logCustomAuth() = incrementCounter(CUSTOM_AUTH)

  def logAdminAuth() = incrementCounter(ADMIN_AUTH)

  def logDelegatedAuth() = incrementCounter(DELEGATED_AUTH)

  def logSimulatedAuth() = incrementCounter(SIMULATED_AUTH)

  def logFailedAuth() = incrementCounter(FAILED_AUTH)

  def logAuthExpired() = incrementCounter(AUTH_EXPIRED)

  def logAuthRefreshed() = incrementCounter(AUTH_REFRESHED)

  /**
   * The duration is added twice, in milliseconds and in microseconds, the same way as the canRead
   * timer.
   */
  def timeGetBroadcastData[T](f: => T): T =
    StatsHelper.timeOperationNano(f) { nanos =>
      incrementCounter(GET_BROADCAST_DATA_TIME, (nanos / 1000000).toInt)
      incrementCounter(GET_BROADCAST_DATA_USEC_TIME, (nanos / 1000).toInt)
    }

  /**
   * The init onDisconnect phases are timed separately, so each phase's counter shows its own share
   * of the total.
   */
  def timeInitOnDisconnect[T](f: => T): T = StatsHelper.timeOperation(f)(incrementCounter(INIT_ONDISCONNECT_TOTAL_TIME_MILLIS, _))

  def timeInitOnDisconnectQuery[T](f: => T): T = StatsHelper.timeOperation(f)(incrementCounter(INIT_ONDISCONNECT_QUERY_TIME_MILLIS, _))

  def timeInitOnDisconnectPrimeCache[T](f: => T): T = StatsHelper.timeOperation(f)(incrementCounter(INIT_ONDISCONNECT_PRIMECACHE_TIME_MILLIS, _))

  def timeInitOnDisconnectClear[T](f: => T): T = StatsHelper.timeOperation(f)(incrementCounter(INIT_ONDISCONNECT_CLEAR_TIME_MILLIS, _))

  def timeInitOnDisconnectBatchWriteStaging[T](f: => T): T = StatsHelper.timeOperation(f)(incrementCounter(INIT_ONDISCONNECT_BATCH_WRITE_STAGING_TIME_MILLIS, _))

  def timeInitOnDisconnectBatchWrite[T](f: => T): T = StatsHelper.timeOperation(f)(incrementCounter(INIT_ONDISCONNECT_BATCH_WRITE_TIME_MILLIS, _))

  /**
   * Counts the operations, then folds their snapshots into total bytes and total leaves. For
   * example, two snapshots of 100 bytes and 3 leaves and 50 bytes and 2 leaves add 2 ops, 150
   * bytes and 5 leaves. Leaves are counted by walking each snapshot's iterator.
   */
  def countInitOnDisconnectOps(ops: Iterable[(_, SparseSnapshotTree)]) = {
    incrementCounter(INIT_ONDISCONNECT_OP_COUNT, ops.size)

    val (bytes, leaves) = ops.foldRight((0L, 0L)) {
      case ((_, snap), (byteCount, leafCount)) => (byteCount + snap.byteCount, leafCount + snap.iterator.size)
    }
    incrementCounter(INIT_ONDISCONNECT_OP_BYTES, bytes)
    incrementCounter(INIT_ONDISCONNECT_OP_LEAVES, leaves)
  }

  /**
   * The prefix is chosen inside the callback, so the counter name is fixed by isInit when the
   * timing finishes.
   */
  def timeOnDisconnectPrune[T](isInit: Boolean)(f: => T): T = StatsHelper.timeOperation(f) {
      time =>
        val prefix = if (isInit) ns.statsName + ".init" else ns.statsName
        incrementCounter(prefix + ONDISCONNECT_PRUNE_TIME_MILLIS_SUFFIX, time)
    }

  /**
   * Each run adds one to the count and its time to the total; GlobalStats gets the same time.
   */
  def timeOnDisconnectRun[T](f: => T): T = StatsHelper.timeOperation(f) {
      time =>
        incrementCounter(DISCONNECT_PERSISTENCE_RUN_COUNT)
        incrementCounter(DISCONNECT_PERSISTENCE_RUN_TIME, time)
        GlobalStats.timeOnDisconnectRun(time)
    }

  /**
   * The broadcast enqueue time is recorded in microseconds.
   */
  def timeEnqueueBroadcastUpdate[T](f: => T): T = StatsHelper.timeOperationNano(f) {
    nanos => incrementCounter(ENQUEUE_BROADCAST_USEC_TIME, (nanos / 1000).toInt)
  }

  /**
   * Deferred write resolution is recorded in microseconds, with a ".prefetch" suffix when
   * isPrefetch is set. Plain write resolution below has no prefetch variant.
   */
  def timePersistenceResolveDeferredWrites[T](isPrefetch: Boolean)(f: => T): T =
    StatsHelper.timeOperationNano(f) { nanos =>
      var stat = PERSISTENCE_RESOLVE_DEFERRED_WRITES_USEC_TIME
      if (isPrefetch) {
        stat = withPrefetchSuffix(stat)
      }
      incrementCounter(stat, (nanos / 1000).toInt)
    }

  def timePersistenceResolveWrites[T](f: => T): T =
    StatsHelper.timeOperationNano(f) {
      nanos => incrementCounter(PERSISTENCE_RESOLVE_WRITES_USEC_TIME, (nanos / 1000).toInt)
    }

  /**
   * The listener tree size moves by one per call here and in GlobalStats. Calls should be paired
   * with logRemovedListener so that both levels return to their earlier value.
   */
  def logAddedListener() = {
    listenerTreeSize.incrementAndGet()
    GlobalStats.logAddedListener()
  }

  /**
   * Counts reevaluation removals only; it does not change listenerTreeSize.
   */
  def logRemovedListenerForWrite() =
    incrementCounter(RULES_REEVALUATE_REMOVALS)

  def logRemovedListener() = {
    listenerTreeSize.decrementAndGet()
    GlobalStats.logRemovedListener()
  }

  /**
   * The security listener level has the same paired add and remove rule as the listener tree.
   */
  def logAddedSecurityListener() = {
    securityListenerTreeSize.incrementAndGet()
    GlobalStats.logAddedSecurityListener()
  }

  def logRemovedSecurityListener() = {
    securityListenerTreeSize.decrementAndGet()
    GlobalStats.logRemovedSecurityListener()
  }

  /**
   * All client stats share one name, statsName.count, and are told apart by a ClientStat label
   * carrying the given name.
   */
  def incrementClientStat(name: String, count: Int) =
    incrementCounter(ns.statsName + ".count", count, ClientStat(name))

  /**
   * One batch per call, plus the number of operations in it.
   */
  def logPrefetch(ops: Iterable[_]) = {
    incrementCounter(PREFETCH_OPS_COUNT, ops.size)
    incrementCounter(PREFETCH_BATCH_COUNT)
  }

  /**
   * Runs a flushable timer and a plain per-call millisecond counter around f. Both are finished in
   * finally, so a prefetch that throws is still timed.
   */
  def timePrefetchRulesTriggers[T](f: => T): T = {
    val flushable = getCountingTimer(PREFETCH_RULES_TRIGGERS_TOTAL_MILLIS)

    val startTime = System.nanoTime()
    flushable.startTiming(startTime)
    try {
      f
    } finally {
      val endTime = System.nanoTime()

      val nanos = endTime - startTime
      incrementCounter(PREFETCH_RULES_TRIGGERS_SINGLE_MILLIS, (nanos / 1000000).toInt)

      flushable.stopTiming(endTime)
    }
  }

  /**
   * Appends ".prefetch". For example, statsName.rules.canwrite_usec_time becomes
   * statsName.rules.canwrite_usec_time.prefetch.
   */
  private def withPrefetchSuffix(stat: String): String = stat + ".prefetch"

  /**
   * Each REST verb's future is timed through timeFuture, so the clock starts when these methods
   * are called.
   */
  def measureDeleteFuture[T](future: Future[T])(implicit ctx: ExecutionContext) =
    timeFuture(REST_LATENCY_DELETE, future)

  def measureGetFuture[T](future: Future[T])(implicit ctx: ExecutionContext) =
    timeFuture(REST_LATENCY_GET, future)

  def measurePatchFuture[T](future: Future[T])(implicit ctx: ExecutionContext) =
    timeFuture(REST_LATENCY_PATCH, future)

  def measurePostFuture[T](future: Future[T])(implicit ctx: ExecutionContext) =
    timeFuture(REST_LATENCY_POST, future)

  def measurePutFuture[T](future: Future[T])(implicit ctx: ExecutionContext) =
    timeFuture(REST_LATENCY_PUT, future)

  /**
   * Request and failure counts are separate, so the failure rate is failures divided by requests.
   */
  def logChemistCheckRequests() = incrementCounter(CHEMIST_CHECK_REQUESTS)
  def logChemistCheckFailures() = incrementCounter(CHEMIST_CHECK_FAILURES)

  def logSuperTokenVerifyRequests() = incrementCounter(SUPER_TOKEN_VERIFY_REQUESTS)
  def logSuperTokenVerifyFailures() = incrementCounter(SUPER_TOKEN_VERIFY_FAILURES)

  /**
   * Enumeration values that carry a name string used directly in ruleEvaluationStat's stat names.
   */
  private object RulesMethod extends Enumeration {
    case class Val(name: String) extends super.Val

    val read = Val("read")
    val write = Val("write")
  }

  // The 'name' parameter of each value is used in the exported metric names.
  private object RulesResult extends Enumeration {
    case class Val(name: String) extends super.Val

    val allow = Val("allow")
    val deny = Val("deny")
    val error = Val("error")

    /**
     * A denial with no errors counts as deny, and one with errors counts as error. Every allowed
     * read maps to allow.
     */
    def readResultToValue(x: ReadResult) = x match {
      case _: ReadAllowed   => allow
      case ReadDenied(errs) => if(errs.isEmpty) deny else error
    }
    /**
     * Writes follow the same mapping as reads, with WriteAllowed matched as a single value rather
     * than a type.
     */
    def writeResultToValue(x: WriteResult) = x match {
      case WriteAllowed    => allow
      case WriteDenied(errs) => if(errs.isEmpty) deny else error
    }
  }

  private object RulesLabel extends Enumeration {
    case class Val(name: String) extends super.Val
    // Indicates the stable deployed ruleset version
    val stable = Val("stable")
    // Indicates the canary deployed ruleset version
    val canary = Val("canary")

    /**
     * Maps each of the two ruleset labels to the name segment used in the chemist rule-evaluation
     * stats.
     */
    def rulesetLabelToResult(x: RulesetLabel) = x match {
      case RulesetLabel.Stable  => stable
      case RulesetLabel.Canary => canary
    }
  }
}
