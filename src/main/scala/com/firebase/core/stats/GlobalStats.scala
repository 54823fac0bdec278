/*
 * Collects process-wide statistics for a server, held in one Scala object whose public log, time,
 * add and register methods each turn an event into an update of named stats. Counters and gauges
 * go to the global collection, and Int and t-digest samples go to the global_metric collection,
 * all through the private helpers near the end, which wrap each name in a Stat with NoLabel. The
 * object body runs once, top to bottom, on first use: it builds the collections, registers gauges
 * over AtomicLong fields and per-namespace closure maps, and hooks big-array-map listeners. Paired
 * calls such as added/removed, started/ended and idle/active keep the live gauges balanced, and
 * the per-namespace maps are folded into one max or sum whenever the gauges are read.
 */
package com.firebase.core.stats

import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import java.net.InetSocketAddress
import java.net.SocketAddress

import com.firebase.core.stats.replay.{ActorMessageLogSnapshot, ActorMessageLog}
import com.firebase.util.collections.map.FbBigArrayMap
import com.firebase.util.stats.{NoLabel, Stat, Stats}
import com.firebase.core.util.CurrentOperationInfo.backend
import com.firebase.core.logs.OperationLog
import com.firebase.core.metadata.NamespaceId
import com.firebase.core.namespace.{FbkvInitSource, NamespaceEnvelope}
import com.firebase.core.stats.StatsHelper._
import com.google.common.cache.{CacheLoader, CacheBuilder}
import com.firebase.util.misc.{FeatureFlags, CooldownTracker}

import scala.util.DynamicVariable
import com.firebase.util.collections.ConcurrentHashMap
import com.firebase.util.stats.Label

import scala.concurrent.{Future, ExecutionContext}

object GlobalStats extends GaugeCaching with CooldownTracker {

  val eventAuditLog = new EventAuditLog

  /**
   * Its count is read by the LOG_QUEUED_COUNT gauge registered further down, once per gauge
   * collection.
   */
  val operationLog = new OperationLog

  /**
   * Registers the replay log for a namespace under its string key; getMessageLog and
   * flushMessageLogs read this map, and removeMessageLog takes the entry out.
   */
  def addMessageLog(ns: String, log: ActorMessageLog[NamespaceEnvelope]) {
    namespaceActorMessageLogs.put(ns, log)
  }
  def removeMessageLog(ns: String) {
    // A removed log is flushed once more as it is dropped, and the snapshot that flushMessages
    // returns is discarded; an unknown ns changes nothing.
    namespaceActorMessageLogs.remove(ns).map(_.flushMessages)
  }
  def getMessageLog(ns: String): Option[ActorMessageLog[NamespaceEnvelope]] = namespaceActorMessageLogs.get(ns)
  /**
   * Builds an immutable map from each namespace key to the snapshot returned by flushMessages,
   * calling it on every registered log; with no logs registered the result is an empty map.
   */
  def flushMessageLogs(): Map[String, ActorMessageLogSnapshot[NamespaceEnvelope]] = {
    var out = Map[String, ActorMessageLogSnapshot[NamespaceEnvelope]]()
    namespaceActorMessageLogs.foreach {
      // Rebinding the local var adds one entry per namespace, so logs under keys a and b are both
      // flushed and out ends with exactly those two keys.
      case (ns, log) => out = out + (ns -> log.flushMessages)
    }
    out
  }

  /**
   * Listener hooked into FbBigArrayMap during initialization: it adds one to the created count and
   * size to the size total, so a map created at size 1000 adds 1 and 1000, and total divided by
   * count gives the mean size.
   */
  private def onBigArrayMapCreated(size: Int) {
    incrementCounter(BIG_ARRAY_MAPS_CREATED_COUNT)
    incrementCounter(BIG_ARRAY_MAPS_CREATED_SIZE_COUNT, size)
  }
  /**
   * Same pairing for conversions, so two conversions of sizes 10 and 30 leave the counters at 2
   * and 40.
   */
  private def onBigArrayMapConverted(size: Int) {
    incrementCounter(BIG_ARRAY_MAPS_CONVERTED_COUNT)
    incrementCounter(BIG_ARRAY_MAPS_CONVERTED_SIZE_COUNT, size)
  }

  /**
   * Per-namespace closures live in maps keyed by ns.statsName and are read only through the
   * aggregate ROOT_MAILBOX gauge, which takes their maximum; until the matching remove runs, the
   * closure is still called on every collection.
   */
  def appendToGlobalRootMailboxGauges(ns: NamespaceId, gauge: () => Double) {
    rootMailboxGauges.put(ns.statsName, gauge)
  }
  def removeFromGlobalRootMailboxGauges(ns: NamespaceId) {
    rootMailboxGauges -= ns.statsName
  }

  /**
   * Broadcast counterpart of the root mailbox pair; entries here feed the BROADCAST_MAILBOX
   * maximum.
   */
  def appendToGlobalBroadcastMailboxGauges(ns: NamespaceId, gauge: () => Double) {
    broadcastMailboxGauges.put(ns.statsName, gauge)
  }
  def removeFromGlobalBroadcastMailboxGauges(ns: NamespaceId) {
    broadcastMailboxGauges -= ns.statsName
  }

  /**
   * Entries here are summed into OPERATIONS_QUEUE_COUNT, so two namespaces reporting 4 and 6
   * queued operations give 10.
   */
  def appendToOperationsQueueCountGauges(ns: NamespaceId, gauge: () => Double) {
    operationsQueueCountGauges.put(ns.statsName, gauge)
  }
  def removeFromOperationsQueueCountGauges(ns: NamespaceId) {
    operationsQueueCountGauges -= ns.statsName
  }

  /**
   * Data-client queue closures sit in two maps, message counts and byte counts, each summed into
   * its own aggregate gauge; append and remove pair up only when given NamespaceIds with the same
   * statsName.
   */
  def removeFromDataClientQueueMessagesGauges(ns: NamespaceId): Unit = {
    dataClientQueueMessagesGauges -= ns.statsName
  }
  def appendToDataClientQueueMessagesGauges(ns: NamespaceId, gauge: () => Double): Unit = {
    dataClientQueueMessagesGauges.put(ns.statsName, gauge)
  }
  def removeFromDataClientQueueBytesGauges(ns: NamespaceId): Unit = {
    dataClientQueueBytesGauges -= ns.statsName
  }
  def appendToDataClientQueueBytesGauges(ns: NamespaceId, gauge: () => Double): Unit = {
    dataClientQueueBytesGauges.put(ns.statsName, gauge)
  }

  //
  // Thread allocation tracking
  //
  def measureEncodingBytesAllocated(kilobytes: Long) {
    // Allocation amounts arrive in kilobytes and are added to the counter as given, so 0 leaves it
    // unchanged.
    incrementCounter(ALLOCATIONS_ENCODING, kilobytes)
  }

  def measureDecodingBytesAllocated(kilobytes: Long) {
    incrementCounter(ALLOCATIONS_DECODING, kilobytes)
  }

  def measureNamespaceHandleMessageBytesAllocated(kilobytes: Long) {
    incrementCounter(ALLOCATIONS_NAMESPACE_ACTOR_HANDLE_MESSAGE, kilobytes)
  }

  def measureBroadcastReceiveBytesAllocated(kilobytes: Long) {
    incrementCounter(ALLOCATIONS_BROADCAST_RECEIVE, kilobytes)
  }

  //
  // Replica set statistics
  //

  def replSetStat(backend: String, statName: String) = s"mongo.replset.$backend.$statName"

  /**
   * Records only when the current operation carries a backend: backend is walked with foreach, so
   * when it holds nothing neither counter moves. With backend b and time 40, replSetStat builds
   * both names for b, the run count rises by 1 and the run time by 40.
   */
  def timeOnDisconnectRun(time: Int) {
    backend.foreach { backend =>
      incrementCounter(replSetStat(backend, "disconnect_persistence.run_count"))
      incrementCounter(replSetStat(backend, "disconnect_persistence.run_time"), time)
    }
  }

  //
  // General stats
  //

  def logChemistCallSuccess(typeName: String) {
    // Counter names are built from the caller's typeName, so each distinct typeName gets its own
    // success, retries and failures counters, e.g. t gives t.chemist_call_success.
    incrementCounter(s"$typeName.chemist_call_success")
  }
  def logChemistCallRetry(typeName: String) {
    incrementCounter(s"$typeName.chemist_call_retries")
  }
  def logChemistCallFailure(typeName: String) {
    incrementCounter(s"$typeName.chemist_call_failures")
  }

  def addChemistTasksQueueGauge(gauge: () => Double) {
    // The function is stored and called each time the collection reads its gauges, not once here.
    addGauge(name = CHEMIST_TASK_QUEUE_SIZE, gauge = gauge)
  }

  def logRealtimeGCloudAuth(): Unit = {
    incrementCounter(RT_GCLOUD_AUTH)
  }
  def logRestGCloudAuth(): Unit = {
    incrementCounter(REST_GCLOUD_AUTH)
  }

  def timeIamCheckRequest[T](f: Future[T])(implicit context: ExecutionContext): Future[T] = {
    // The request counter moves as soon as this is called, before f completes; f is passed by
    // value, so the Future already exists when it reaches the timing helper.
    incrementCounter(CHEMIST_CHECK_REQUESTS)
    // The timed amount is divided by 1,000,000 with integer division before being added, so
    // 1,999,999 becomes 1 and anything under 1,000,000 adds 0; the summed counter divided by the
    // requests count gives a mean.
    timeOperationNanoAsync(f)(time => incrementCounter(CHEMIST_CHECK_TIME, time / 1000000))
  }

  def timeIamCheckLatency[T](f: Future[T])(implicit context: ExecutionContext): Future[T] = {
    // Unlike timeIamCheckRequest, this adds each value, after the same division by 1,000,000, as
    // one t-digest sample in the metric collection and touches no counter.
    timeOperationNanoAsync(f)(time => addTDigestMetric(CHEMIST_CHECK_MSEC, time / 1000000))
  }

  def logIamCheckGranted(role: String): Unit = {
    // The role is spliced into the name, so role r counts under chemist_check.r_granted_count, one
    // counter per distinct role.
    incrementCounter(s"$CHEMIST_CHECK_PREFIX${role}_granted_count")
  }
  def logIamCheckDenied(): Unit = {
    incrementCounter(CHEMIST_CHECK_DENIED)
  }
  def logIamCheckInvalidToken(): Unit = {
    incrementCounter(CHEMIST_CHECK_INVALID_TOKEN)
  }
  def logIamCheckFailure(): Unit = {
    incrementCounter(CHEMIST_CHECK_FAILURES)
  }
  def logIamCheckRetry(): Unit = {
    incrementCounter(CHEMIST_CHECK_RETRIES)
  }

  def logIamProxyRequest(): Unit = {
    incrementCounter(IAM_PROXY_REQUESTS)
  }
  /**
   * f is by-name here, so the Future expression reaches the timing helper unevaluated rather than
   * being built at the call site.
   */
  def timeIamProxyRequest[T](f: => Future[T])(implicit context: ExecutionContext): Future[T] = {
    timeOperationNanoAsync(f)(time => addTDigestMetric(IAM_PROXY_MSEC, time / 1000000))
  }
  def logIamProxyRetry(): Unit = {
    incrementCounter(IAM_PROXY_RETRIES)
  }
  def logIamProxyFailure(): Unit = {
    incrementCounter(IAM_PROXY_FAILURES)
  }

  def logCredentialRefreshRequest(): Unit = {
    incrementCounter(CRED_REFRESH_REQUESTS)
  }
  def logCredentialRefreshRetry(): Unit = {
    incrementCounter(CRED_REFRESH_RETRIES)
  }
  def logCredentialRefreshFailure(): Unit = {
    incrementCounter(CRED_REFRESH_FAILURES)
  }

  def logDelayedNamespaceRequest(): Unit = {
    incrementCounter(DELAYED_NAMESPACE_REQUESTS)
  }

  def logNamespaceMoveStarted(): Unit = {
    incrementCounter(NAMESPACE_MOVES_STARTED)
  }
  def logNamespaceMoveFinished(): Unit = {
    incrementCounter(NAMESPACE_MOVES_FINISHED)
  }

  def logSuperTokenVerifyRequests(): Unit = {
    incrementCounter(SUPER_TOKEN_VERIFY_REQUESTS)
  }

  def logSuperTokenVerifyFailures(): Unit = {
    incrementCounter(SUPER_TOKEN_VERIFY_FAILURES)
  }

  def logFirebaseRestart(): Unit = {
    incrementCounter(FIREBASE_RESTART)
  }

  def logRedirectedRequest(): Unit = {
    incrementCounter(RT_REDIRECT)
  }

  def logLogWriteSuccess(): Unit = {
    incrementCounter(LOG_WRITE_SUCCESS)
  }

  def logLogWriteFailed(): Unit = {
    incrementCounter(LOG_WRITE_FAILED)
  }

  def logLogWriteBytes(n: Int): Unit = {
    // Adds n rather than one, so this counter is a byte total; the Int is widened to the Long
    // count.
    incrementCounter(LOG_WRITE_BYTES, n)
  }

  //
  // BEGIN Real-time Stats
  //

  def logRealtimePut(): Unit = {
    // The realtime hit counters each add exactly one per call to a fixed name, so work that covers
    // several operations must call once per operation to be counted in full.
    incrementCounter(RT_PUT)
  }

  def logRealtimeMerge(): Unit = {
    incrementCounter(RT_MERGE)
  }

  def logRealTimeOnDisconnectPut(): Unit = {
    incrementCounter(RT_ONDISCONNECT_PUT)
  }

  def logRealTimeOnDisconnectMerge(): Unit = {
    incrementCounter(RT_ONDISCONNECT_MERGE)
  }

  def logRealTimeOnDisconnectCancel(): Unit = {
    incrementCounter(RT_ONDISCONNECT_CANCEL)
  }

  def logRealtimeListen(): Unit = {
    incrementCounter(RT_LISTEN)
  }

  def logCompoundListen(): Unit = {
    incrementCounter(RT_COMPOUND_LISTEN)
  }

  def logUntaggedListen(): Unit = {
    incrementCounter(RT_UNTAGGED_LISTEN)
  }

  def logRealtimeGet(): Unit = {
    incrementCounter(RT_GET)
  }

  def logRealtimeUnListen(): Unit = {
    incrementCounter(RT_UNLISTEN)
  }

  def logRealtimeUnauth(): Unit = {
    incrementCounter(RT_UNAUTH)
  }

  def logDataUpdate(): Unit = {
    incrementCounter(RT_DATA_UPDATE)
  }

  def logSuccessfulTransaction(): Unit = {
    incrementCounter(PERSISTENCE_TRANSACTION_SUCCESS)
  }

  def logFailedTransaction(): Unit = {
    incrementCounter(PERSISTENCE_TRANSACTION_FAIL)
  }

  def logListenCacheMiss(): Unit = {
    incrementCounter(RT_LISTEN_CACHE_MISS)
  }

  def logOutOfRegionHits(statsName: String): Unit = {
    // The caller's statsName is the prefix, so each stats name gets its own out_of_region counter.
    incrementCounter(s"$statsName.hits.out_of_region_count")
  }

  def logListenCacheHit(): Unit = {
    incrementCounter(RT_LISTEN_CACHE_HIT)
  }

  def logAddedListener(): Unit = {
    // listenerTreeSize backs a live gauge rather than a counter: each logAddedListener needs one
    // matching logRemovedListener, or the reported size drifts, and unmatched removals push it
    // below zero.
    listenerTreeSize.incrementAndGet()
  }

  def logRemovedListener(): Unit = {
    listenerTreeSize.decrementAndGet()
  }

  def logAddedSecurityListener(): Unit = {
    // Security listeners have their own AtomicLong with the same pairing rule.
    securityListenerTreeSize.incrementAndGet()
  }

  def logRemovedSecurityListener(): Unit = {
    securityListenerTreeSize.decrementAndGet()
  }

  def logListenerLocationAdded(): Unit = {
    // Nothing in this object lowers listenerNodeSize, so its gauge reports the running total of
    // locations added since start.
    listenerNodeSize.incrementAndGet()
  }

  def logOverloadModePendingTasks() {
    incrementCounter(OVERLOAD_MODE_PENDING_TASKS)
  }

  //
  // END Real-time Stats
  //

  //
  // BEGIN Trigger Stats
  //

  def logTriggerRejected(triggerType: String) {
    // Trigger counters are keyed by triggerType, giving one family of names per type, e.g. type t
    // yields t.send_rejected.
    incrementCounter(s"$triggerType.send_rejected")
  }

  def logTriggerSpecsFired(triggerType: String) {
    incrementCounter(s"$triggerType.specs_fired")
  }

  def logFunctionPayloadBytes(triggerType: String, bytes: Int) {
    // Adds bytes rather than one, so this counter is a byte total per trigger type.
    incrementCounter(s"$triggerType.payload_bytes", bytes)
  }

  def logTriggerExecutionRetry(triggerType: String) {
    incrementCounter(s"$triggerType.send_retried")
  }

  def logTriggerExecutionFailure(triggerType: String) {
    incrementCounter(s"$triggerType.send_failed")
  }

  /**
   * A success adds 1 to send_success and the two durations to their own sums, so sends of (20, 50)
   * and (30, 70) leave 2, 50 and 120, giving means of 25 and 60.
   */
  def logTriggerExecutionSuccess(triggerType: String, send: Long, total: Long) {
    incrementCounter(s"$triggerType.send_success")
    incrementCounter(s"$triggerType.send_time", send)
    incrementCounter(s"$triggerType.processing_time", total)
  }

  //
  def logTriggerJournalWriteFailure(): Unit = {
    incrementCounter(TRIGGER_JOURNAL_WRITE_FAILURES)
  }
  def logTriggerJournalRemoveFailure(): Unit = {
    incrementCounter(TRIGGER_JOURNAL_REMOVE_FAILURES)
  }
  def logTriggerJournalReadFailure(): Unit = {
    incrementCounter(TRIGGER_JOURNAL_READ_FAILURES)
  }
  // END Trigger Stats
  //

  //
  // BEGIN Transport Switch Stats
  //

  def logTransportSwitchStarted(): Unit = {
    // Raises the live SWITCH_ACTIVE gauge; every started switch should end with exactly one call
    // to logTransportSwitch or logFailedTransportSwitch, both of which lower it again.
    transportSwitches.incrementAndGet()
  }

  def logTransportSwitchEnded(): Unit = {
    transportSwitches.decrementAndGet()
  }

  def trackProxyLatency(latency: Int) {
    // Latencies become Int samples in the metric collection, not counter increments.
    addMetric(REST_PROXY_LATENCIES, latency)
  }

  def logProxiedSslHandshakeFailed(): Unit = {
    incrementCounter(SSL_HANDSHAKE_FAILED_INTERNAL)
  }

  def logActivation(source: FbkvInitSource, waitMs: Long, initMs: Long, leaseLeftMs: Long) {
    // Four counters share the source's statName: one call count plus three millisecond sums, so a
    // reader can divide for means; statName s with waitMs 5 adds 5 to activation.s.waitms.
    val src = source.statName
    incrementCounter(s"activation.$src.count")
    incrementCounter(s"activation.$src.waitms", waitMs)
    incrementCounter(s"activation.$src.initms", initMs)
    incrementCounter(s"activation.$src.leaseleftms", leaseLeftMs)
  }

  def logHandoffDelay(totalms: Long, handoffMs: Long) {
    // Only the two running sums are kept here, with no call count beside them.
    incrementCounter(s"activation.handoff.totalms", totalms)
    incrementCounter(s"activation.handoff.requestms", handoffMs)
  }

  def logHandoffIgnored() {
    incrementCounter(s"activation.handoff.ignored")
  }

  def timeProxyDNSResolution[T](f: => T): T = {
    // timeOperation receives the block, the DynamicVariable proxyDNSResolutionRunning and a
    // callback that stores the measured value as an Int metric sample; the block's own result is
    // returned to the caller.
    timeOperation(f, proxyDNSResolutionRunning) {
      addMetric(REST_PROXY_DNS_LATENCY, _)
    }
  }

  /**
    * Increments the REST_PROXY_CONNECT_FAILURE stat if the given SocketAddress is an InetSocketAddress
    */
  def logProxyConnectFailure(address: SocketAddress) {
    address match {
      case _: InetSocketAddress =>
        incrementCounter(REST_PROXY_CONNECT_FAILURE)
      case _ =>
    }
  }

  //
  // END Transport Switch Stats
  //

  //
  // BEGIN General Firebase Variables
  //

  def trackLatency(name: String, latency: Int) {
    // Each name yields its own metric, the latency prefix followed by name, filled with Int
    // samples in the metric collection.
    addMetric(s"$LATENCY_PREFIX$name", latency)
  }

  def addPipelineTime(blockName: String, time: Int) {
    addMetric(s"$NETTY_PIPELINE_PREFIX$blockName", time)
  }

  def logClientKilledForPendingBytes() {
    incrementCounter(NETTY_CLIENTS_KILLED_FROM_PENDING_BYTES)
  }

  //
  // END General Firebase Variables
  //

  def logAllocationsForThreadPool(threadPoolName: String, kilobytesAllocated: Long) {
    // The pool name is appended to the thread-group prefix, so each pool gets its own kilobyte
    // total.
    incrementCounter(s"$ALLOCATIONS_THREAD_GROUP_PREFIX$threadPoolName", kilobytesAllocated)
  }

  def logTotalAllocations(kilobytesAllocated: Long) {
    incrementCounter(ALLOCATIONS_TOTAL, kilobytesAllocated)
  }

  //
  // BEGIN REST stats
  //

  def logRestUnexpectedActorMsgResponse(): Unit = {
    incrementCounter(REST_UNEXPECTED_ACTOR_MSG_RESPONSE)
  }

  def logRestGet(): Unit = {
    // REST hit counters add one per call; the ETag, If-Match and If-None-Match variants below
    // count under rest.transactions, apart from these plain method counters.
    incrementCounter(REST_GET)
  }

  def logRestGetShallow(): Unit = {
    incrementCounter(REST_GET_SHALLOW)
  }

  def logRestPut(): Unit = {
    incrementCounter(REST_PUT)
  }

  def logRestPost(): Unit = {
    incrementCounter(REST_POST)
  }

  def logRestPatch(): Unit = {
    incrementCounter(REST_PATCH)
  }

  def logRestDelete(): Unit = {
    incrementCounter(REST_DELETE)
  }

  def logRestTransactionETagGet(): Unit = {
    incrementCounter(REST_TRANSACTIONS_ETAG_GET)
  }

  def logRestTransactionsETagPut(): Unit = {
    incrementCounter(REST_TRANSACTIONS_ETAG_PUT)
  }

  def logRestTransactionsETagPost(): Unit = {
    incrementCounter(REST_TRANSACTIONS_ETAG_POST)
  }

  def logRestTransactionsETagPatch(): Unit = {
    incrementCounter(REST_TRANSACTIONS_ETAG_PATCH)
  }

  def logRestTransactionsETagDelete(): Unit = {
    incrementCounter(REST_TRANSACTIONS_ETAG_DELETE)
  }

  def logTransactionsHashTime(time: Int) {
    // Unlike the hit counters, these two add the time as given, so each counter is a sum of
    // durations rather than a number of events.
    incrementCounter(TRANSACTIONS_HASH_TIME_MILLIS, time)
  }

  def logTransactionsHashInNettyTime(time: Int) {
    incrementCounter(TRANSACTIONS_HASH_IN_NETTY_TIME_MILLIS, time)
  }

  def logRestTransactionHashFailure(): Unit = {
    incrementCounter(REST_TRANSACTIONS_HASH_FAILURE)
  }

  def logRestTransactionsIfMatchPut(): Unit = {
    incrementCounter(REST_TRANSACTIONS_IF_MATCH_PUT)
  }

  def logRestTransactionsIfNoneMatchPut(): Unit = {
    incrementCounter(REST_TRANSACTIONS_IF_NONE_MATCH_PUT)
  }

  def logRestTransactionsIfMatchDelete(): Unit = {
    incrementCounter(REST_TRANSACTIONS_IF_MATCH_DELETE)
  }

  def logRestTransactionsIfNoneMatchGet(): Unit = {
    incrementCounter(REST_TRANSACTIONS_IF_NONE_MATCH_GET)
  }

  //
  // END REST stats
  //

  // BEGIN namespace stats

  def logNamespaceFailure(): Unit = {
    // A failure moves three stats: the plain and fbkv-prefixed counters, which only grow, and the
    // failedFbkvNamespaces gauge, which logNamespaceRecovery lowers; two failures and one recovery
    // leave the gauge at 1 and both counters at 2.
    incrementCounter(NAMESPACE_FAILURES)
    incrementCounter(s"fbkv.$NAMESPACE_FAILURES")
    failedFbkvNamespaces.incrementAndGet()
  }

  def logNamespaceRecovery(): Unit = {
    failedFbkvNamespaces.decrementAndGet()
  }

  // END namespace stats

  def logFileUpload(): Unit = {
    incrementCounter(FILE_UPLOAD)
  }

  //
  // BEGIN Query Stats
  //

  def logQueryIndexed(numClients: Int): Unit = {
    // Indexed, unindexed and ordered-by-child counts add numClients instead of one, so a query
    // serving 3 clients adds 3 and a value of 0 adds nothing.
    incrementCounter(QUERY_INDEXED, numClients)
  }

  def logQueryUnindexed(numClients: Int): Unit = {
    incrementCounter(QUERY_UNINDEXED, numClients)
  }

  def logQueryLimit(): Unit = {
    incrementCounter(QUERY_LIMIT)
  }

  def logQuerySimpleLimit(): Unit = {
    incrementCounter(QUERY_SIMPLE_LIMIT)
  }

  def logQueryRange(): Unit = {
    incrementCounter(QUERY_RANGE)
  }
  def logQueryEquality(): Unit = {
    incrementCounter(QUERY_EQUALITY)
  }

  def logQueryOrderedByPriority(): Unit = {
    incrementCounter(QUERY_ORDERED_BY_PRIORITY)
  }

  def logQueryOrderedByKey(): Unit = {
    incrementCounter(QUERY_ORDERED_BY_KEY)
  }

  def logQueryOrderedByValue(): Unit = {
    incrementCounter(QUERY_ORDERED_BY_VALUE)
  }

  def logQueryOrderedByChild(numClients: Int): Unit = {
    incrementCounter(QUERY_ORDERED_BY_CHILD, numClients)
  }

  //
  // END Query Stats
  //

  private def logHttpRequest() {
    // Private, so the http_hits.requests total grows only through logHttpEndpointHit and stays
    // equal to the sum of the per-endpoint counters.
    incrementCounter("http_hits.requests")
  }

  def logHttpEndpointHit(endpoint: String) {
    // Endpoint e counts under http_hits.endpoint.e, and the shared total is bumped right after.
    incrementCounter(s"http_hits.endpoint.$endpoint")
    logHttpRequest()
  }

  def logUnknownNativeUA(): Unit = {
    incrementCounter(UNKNOWN_NATIVE_CLIENTS)
  }

  def logProxiedRequest() {
    // Proxied requests have their own counter and do not touch http_hits.requests.
    incrementCounter("http_hits.proxy")
  }

  def logException(kind: String) {
    // The kind string is appended to the exception prefix, so each distinct kind creates a new
    // counter.
    incrementCounter(EXCEPTION_HITS_PREFIX + kind)
  }

  def logOutgoingBytes(bytes: Int) {
    incrementCounter(OUTGOING_BYTES, bytes)
  }

  def logIncomingBytes(bytes: Int) {
    incrementCounter(INCOMING_BYTES, bytes)
  }

  def logProfilerConnection() {
    incrementCounter(PROFILER_ENDPOINTS)
  }

  //
  // Gauges
  //

  def addChannelCountGauge(channelType: String, gauge: => Double) {
    // gauge is by-name and wrapped in a closure, so the expression is evaluated again at each
    // collection rather than once here; channelType picks the name under the channels prefix.
    addGauge(CHANNELS_PREFIX + channelType, gauge = () => gauge)
  }

  def addLongPollConnectionsCountGauge(gauge: () => Double) {
    // Takes a function value, so the caller's closure is stored as it is.
    addGauge(RT_LONGPOLL_CONCURRENTS, gauge = gauge)
  }

  def addConcurrentConnectionsGauge(gauge: => Double) {
    addGauge(RT_CONCURRENTS, gauge = () => gauge)
  }

  def addRealtimeClientsGauge(gauge: () => Double) {
    addGauge(RT_RTCLIENTS, gauge = gauge)
  }

  def addBandwidthGauge(direction: String, gauge: () => Double) {
    addGauge(NETTY_BANDWIDTH_PREFIX + direction, gauge = gauge)
  }

  def getFirebaseWorkerGroupPendingTasks: Double = {
    // Reads the current value of whatever gauge is registered under this name in the global
    // collection, or 0.0 when none is.
    getGauge(NETTY_FIREBASE_WORKER_GROUP_PENDING_TASKS)
  }

  /**
   * These three calls drive the concurrents_from_nsstats gauge, so increments and decrements must
   * balance like the listener pairs.
   */
  def incrRealtimeConcurrentFromNSStats() { concurrentsFromNSStats.incrementAndGet() }
  def decrRealtimeConcurrentFromNSStats() { concurrentsFromNSStats.decrementAndGet() }
  /**
   * delta may be negative; getAndAdd returns the previous value, which is dropped here.
   */
  def addRealtimeConcurrentFromNSStats(delta: Int) { concurrentsFromNSStats.getAndAdd(delta) }

  //
  // End gauges
  //

  def logFailedTransportSwitch() {
    incrementCounter(SWITCH_FAILURE)
    // Both outcomes record their own stat and then end the switch, so a failed switch still lowers
    // the active gauge.
    logTransportSwitchEnded()
  }

  def logTransportSwitch(ms: Int) {
    incrementCounter(SWITCH_SUCCESS)
    // The duration becomes an Int sample in the metric collection, while the success itself is a
    // counter.
    addMetric(SWITCH_TIME, ms)
    logTransportSwitchEnded()
  }

  def logStatsNumReported(count: Int) {
    incrementCounter(STATS_REPORTING, count)
  }

  def timeLongPollCleanup[T](f: => T): T = timeOperation(f) {
    // The block's result passes through; the measured time is added to a counter, so it
    // accumulates across cleanups.
    time => incrementCounter(RT_LONGPOLL_CLEANUP_TIME_COUNT, time)
  }

  def logStateChange(oldState: String, newState: String): Unit = {
    // Two counters per change: one per target state and one per ordered pair, so old idle and new
    // active add to namespace_actor.state.active and namespace_actor.state.transition.idle.active.
    incrementCounter(s"$STATE_CHANGE_PREFIX$newState")
    incrementCounter(s"${STATE_CHANGE_PREFIX}transition.$oldState.$newState")
  }

  def recordByteBufferNonZeroRefCount(): Unit = {
    incrementCounter(GARBAGE_COLLECTED_BYTE_BUFFER_NON_ZERO_REF_COUNT)
  }

  // Gauges of the actor system's fork-join pool; each reads the pool when the gauges are collected.
  def addForkJoinActiveThreadCountGauge(gauge: => Double): Unit = addGauge(FORK_JOIN_ACTIVE_THREADS, gauge = () => gauge)
  /**
   * Registering evaluates nothing, since each by-name argument is only captured inside the closure
   * handed to addGauge.
   */
  def addForkJoinRunningThreadCountGauge(gauge: => Double): Unit = addGauge(FORK_JOIN_RUNNING_THREADS, gauge = () => gauge)
  def addForkJoinQueueTaskCountGauge(gauge: => Double): Unit = addGauge(FORK_JOIN_QUEUED_TASKS, gauge = () => gauge)
  def addForkJoinPoolSizeGauge(gauge: => Double): Unit = addGauge(FORK_JOIN_POOL_SIZE, gauge = () => gauge)
  def addForkJoinQueueSubmissionCountGauge(gauge: => Double): Unit = addGauge(FORK_JOIN_SUBMITTED_TASKS, gauge = () => gauge)
  def addForkJoinStealCountGauge(gauge: => Double): Unit = addGauge(FORK_JOIN_STOLEN_TASKS, gauge = () => gauge)

  // Gauges of the executor that runs fbkv shadow-mode work.
  def addFbkvShadowExecutorPoolSizeGauge(gauge: () => Double): Unit = addGauge(FBKV_SHADOW_EXECUTOR_PREFIX + "pool_size", gauge = gauge)
  /**
   * These take function values and append a fixed suffix such as pool_size to the
   * fbkv.shadow_executor prefix.
   */
  def addFbkvShadowExecutorActiveTaskGauge(gauge: () => Double): Unit = addGauge(FBKV_SHADOW_EXECUTOR_PREFIX + "active_tasks", gauge = gauge)
  def addFbkvShadowExecutorLargestPoolSizeGauge(gauge: () => Double): Unit = addGauge(FBKV_SHADOW_EXECUTOR_PREFIX + "largest_pool_size", gauge = gauge)
  def addFbkvShadowExecutorQueueSize(gauge: () => Double): Unit = addGauge(FBKV_SHADOW_EXECUTOR_PREFIX + "queue_size", gauge = gauge)
  def addFbkvShadowExecutorSubmittedTaskCount(gauge: () => Double): Unit = addGauge(FBKV_SHADOW_EXECUTOR_PREFIX + "submitted_tasks", gauge = gauge)
  def addFbkvShadowExecutorCompletedTaskCount(gauge: () => Double): Unit = addGauge(FBKV_SHADOW_EXECUTOR_PREFIX + "completed_tasks", gauge = gauge)

  def registerStsWaitGauge(service: String, gauge: => Double): Unit = {
    // The service string is appended to the sts.wait_time prefix, so each service gets its own
    // gauge, re-evaluated on every read because the argument is by-name.
    addGauge(s"$STS_WAIT_TIME$service", gauge = () => gauge)
  }

  def registerStsFetchGauge(service: String, gauge: => Double): Unit = {
    addGauge(s"$STS_FETCH_TIME$service", gauge = () => gauge)
  }

  //
  //  BEGIN PRIVATE IMPLEMENTATION
  //

  // Initialize GlobalStats
  final val COLLECTION_NAME = "global"
  /**
   * Every later addGauge in this body writes to collection, so any such call moved above this line
   * would find collection still null while the object is being initialized.
   */
  private final val collection = Stats.make(COLLECTION_NAME)
  // JVM stats are switched on for the counter and gauge collection only, not for metricCollection.
  collection.includeJvmStats = true
  private final val gaugeCache = new ConcurrentHashMap[String, Object]

  // Initialize global metrics
  final val METRICS_COLLECTION_NAME = "global_metric"
  /**
   * Holds the Int samples and t-digest samples from addMetric and addTDigestMetric, kept apart
   * from counters and gauges.
   */
  private final val metricCollection = Stats.make(METRICS_COLLECTION_NAME);

  //
  //  BEGIN GENERAL
  //

  private final val FIREBASE_RESTART = "restart"

  private final val ACTIVE_NAMESPACE_ACTORS = "nsactors.active"
  private final val INACTIVE_NAMESPACE_ACTORS = "nsactors.inactive"

  private final val activeNamespaceActors = new AtomicLong
  // The closure reads the AtomicLong at each collection, so the gauge shows the live count,
  // widened from Long to Double.
  addGauge(ACTIVE_NAMESPACE_ACTORS, gauge = () => activeNamespaceActors.get())

  private final val inactiveNamespaceActors = new AtomicLong
  addGauge(INACTIVE_NAMESPACE_ACTORS, gauge = () => inactiveNamespaceActors.get())

  private val failedFbkvNamespaces = new AtomicLong

  // Live count of namespaces marked failed and not yet recovered, moved by logNamespaceFailure and
  // logNamespaceRecovery.
  addGauge("fbkv.failed_namespaces", gauge = () => failedFbkvNamespaces.get())

  //
  //  END GENERAL
  //

  private final val LOG_WRITE_PREFIX = "log.write"
  /**
   * Names are joined from the prefix by plain concatenation, e.g. log.write.success.
   */
  private final val LOG_WRITE_SUCCESS = LOG_WRITE_PREFIX + ".success"
  private final val LOG_WRITE_FAILED = LOG_WRITE_PREFIX + ".failed"
  private final val LOG_WRITE_BYTES = LOG_WRITE_PREFIX + ".bytes"

  private final val PATH_LOCKER_BLOCKED_PREFIX = "path.locker.blocked"
  private final val PATH_LOCKER_BLOCKED_AT = PATH_LOCKER_BLOCKED_PREFIX + ".at"
  private final val PATH_LOCKER_BLOCKED_ABOVE = PATH_LOCKER_BLOCKED_PREFIX + ".above"
  private final val PATH_LOCKER_BLOCKED_BELOW = PATH_LOCKER_BLOCKED_PREFIX + ".below"

  private final val DELAYED_NAMESPACE_REQUESTS = "delayed_namespace_requests"
  private final val NAMESPACE_FAILURES = "namespace_failures"
  private final val FILE_UPLOAD = "file_uploads"

  // Bandwidth stats
  private final val OUTGOING_BYTES = "bandwidth.outgoing_byte"
  private final val INCOMING_BYTES = "bandwidth.incoming_byte"

  private final val NETTY_BANDWIDTH_PREFIX = "bandwidth.netty_bandwidth_"

  private final val CHEMIST_TASK_QUEUE_SIZE = "billing.chemist_task_queue_size"

  private final val PERSISTENCE_BATCH_MULTIPATH_UPDATE = "persistence.batch_multipath_update"
  private final val PERSISTENCE_BATCH_MULTIPATH_UPDATE_USEC = "persistence.batch_multipath_update_usec"
  private final val PERSISTENCE_CACHE_READ = "persistence.cache_read"
  private final val PERSISTENCE_CACHE_MISS = "persistence.cache_miss"
  private final val PERSISTENCE_CACHE_MISS_FROM_EVICTION = "persistence.cache_miss_from_eviction"
  private final val PERSISTENCE_DATA_COMPACTION = "persistence.data_compaction"
  private final val PERSISTENCE_DATA_COMPACTION_USEC = "persistence.data_compaction_usec"
  private final val PERSISTENCE_READ_TREE = "persistence.read_tree"
  private final val PERSISTENCE_WRITE_TREE = "persistence.write_tree"
  private final val PERSISTENCE_INDEX = "persistence.index"
  private final val PERSISTENCE_READ_SHALLOW_DATA = "persistence.read_shallow_data"
  private final val PERSISTENCE_GARBAGE_COLLECTION = "persistence.garbage_collection"
  private final val PERSISTENCE_PREFIX_EXISTS = "persistence.prefix_exists"
  private final val PERSISTENCE_EVALUATE_BLOB_EFFICIENCY = "persistence.evaluate_blob_efficiency"
  private final val PERSISTENCE_OPTIMIZE_BLOBS = "persistence.optimize_blobs"
  private final val PERSISTENCE_CACHE_BYTES_ADDED = "persistence.cache_bytes_added"
  private final val PERSISTENCE_CACHE_BYTES_PRUNED = "persistence.cache_bytes_pruned"
  private final val PERSISTENCE_CACHE_BYTES_PRUNED_BY_SIZE = "persistence.cache_bytes_pruned_by_size"
  private final val PERSISTENCE_TRANSACTION_SUCCESS = "persistence.transaction_success"
  private final val PERSISTENCE_TRANSACTION_FAIL = "persistence.transaction_fail"

  private final val PERSISTENCE_PRIORITY_WRITE_BYTES_WASTED = "persistence.priority_write.bytes_wasted_count"

  private final val QUERY_PREFIX = "queries"
  /**
   * Query stat names are built by interpolation under the queries prefix, e.g. queries.indexed.
   */
  private final val QUERY_INDEXED = s"$QUERY_PREFIX.indexed"
  private final val QUERY_UNINDEXED = s"$QUERY_PREFIX.unindexed"
  private final val QUERY_LIMIT = s"$QUERY_PREFIX.limit"
  private final val QUERY_SIMPLE_LIMIT = s"$QUERY_PREFIX.simplelimit"
  private final val QUERY_RANGE = s"$QUERY_PREFIX.range"
  private final val QUERY_SIMPLE_RANGE = s"$QUERY_PREFIX.simplerange"
  private final val QUERY_EQUALITY = s"$QUERY_PREFIX.equality"
  private final val QUERY_ORDERED_BY_PRIORITY = s"$QUERY_PREFIX.ordered_by_priority"
  private final val QUERY_ORDERED_BY_KEY = s"$QUERY_PREFIX.ordered_by_key"
  private final val QUERY_ORDERED_BY_VALUE = s"$QUERY_PREFIX.ordered_by_value"
  private final val QUERY_ORDERED_BY_CHILD = s"$QUERY_PREFIX.ordered_by_child"

  private final val EXCEPTION_HITS_PREFIX = "exception."

  private final val CHANNELS_PREFIX = "channels."
  private final val QUEUE_PREFIX = "queue."
  private final val FORK_JOIN_PREFIX = "forkjoinpool."
  private final val FBKV_SHADOW_EXECUTOR_PREFIX = "fbkv.shadow_executor."

  /**
   * Interpolating the prefix alone and then appending gives the same string as plain
   * concatenation, e.g. forkjoinpool.running_threads.
   */
  private final val FORK_JOIN_RUNNING_THREADS = s"$FORK_JOIN_PREFIX" + "running_threads"
  private final val FORK_JOIN_ACTIVE_THREADS = s"$FORK_JOIN_PREFIX" + "active_threads"
  private final val FORK_JOIN_POOL_SIZE = s"$FORK_JOIN_PREFIX" + "pool_size"
  private final val FORK_JOIN_QUEUED_TASKS = s"$FORK_JOIN_PREFIX" + "queued_tasks"
  private final val FORK_JOIN_STOLEN_TASKS = s"$FORK_JOIN_PREFIX" + "stolen_tasks"
  private final val FORK_JOIN_SUBMITTED_TASKS = s"$FORK_JOIN_PREFIX" + "submitted_tasks"
  private final val THREAD_POOL_TASKS = "netty.threads"

  private final val NETTY_PIPELINE_PREFIX = "netty.pipeline."
  private final val NETTY_FIREBASE_WORKER_GROUP_PENDING_TASKS = "netty.firebase_worker_group.pending_tasks"
  private final val NETTY_FBKV_WORKER_GROUP_PENDING_TASKS = "netty.fbkv_worker_group.pending_tasks"
  private final val NETTY_CLIENTS_KILLED_FROM_PENDING_BYTES = "netty.clients_killed_from_pending_bytes"

  private final val SSL_HANDSHAKE_FAILED_INTERNAL = "ssl.internal.handshake.failed"

  private final val MISC_PREFIX = "misc."
  private final val NAMESPACES = MISC_PREFIX + "namespaces"
  private final val LISTENER_TREE = MISC_PREFIX + "listener_tree_size"
  private final val SECURITY_LISTENER_TREE = MISC_PREFIX + "security_listener_tree_size"
  private final val LISTENER_TREE_NODES = MISC_PREFIX + "listener_nodes_size"
  private final val KEY_BYTES_INTERNED = MISC_PREFIX + "key_bytes_interned"
  private final val KEY_BYTES_REUSED = MISC_PREFIX + "key_bytes_reused"

  private final val PROFILER_ENDPOINTS = MISC_PREFIX + "profiler_hits"

  private final val OVERLOAD_MODE_PREFIX = MISC_PREFIX + "overload."
  private final val OVERLOAD_MODE_PENDING_TASKS = OVERLOAD_MODE_PREFIX + "pending_tasks"

  private final val CLIENT_TYPE_PREFIX = "ua.client_type."
  private final val UNKNOWN_NATIVE_CLIENTS = "ua.unknown_native_clients"

  private final val SWITCH_PREFIX = "transport_switch."
  private final val SWITCH_SUCCESS = SWITCH_PREFIX + "success"
  private final val SWITCH_FAILURE = SWITCH_PREFIX + "failure"
  private final val SWITCH_TIME = SWITCH_PREFIX + "time"
  private final val SWITCH_ACTIVE = SWITCH_PREFIX + "active"

  private final val MOVES_PREFIX = "moves."
  private final val NAMESPACE_MOVES_PREFIX = MOVES_PREFIX + "namespace."
  private final val NAMESPACE_MOVES_STARTED = NAMESPACE_MOVES_PREFIX + "started"
  private final val NAMESPACE_MOVES_FINISHED = NAMESPACE_MOVES_PREFIX + "finished"
  private final val REGION_MIGRATIONS_PREFIX = "region_migrations.namespace."
  private final val REGION_MIGRATIONS_STARTED = REGION_MIGRATIONS_PREFIX + "started"
  private final val REGION_MIGRATIONS_FINISHED = REGION_MIGRATIONS_PREFIX + "finished"

  private final val CHEMIST_CHECK_PREFIX = "chemist_check."
  private final val CHEMIST_CHECK_SOCKETS = CHEMIST_CHECK_PREFIX + "open_sockets"
  private final val CHEMIST_CHECK_TIME = CHEMIST_CHECK_PREFIX + "request_time"
  private final val CHEMIST_CHECK_REQUESTS = CHEMIST_CHECK_PREFIX + "requests_count"
  private final val CHEMIST_CHECK_MSEC = CHEMIST_CHECK_PREFIX + "request_msec"
  private final val CHEMIST_CHECK_DENIED = CHEMIST_CHECK_PREFIX + "denied_count"
  private final val CHEMIST_CHECK_INVALID_TOKEN = CHEMIST_CHECK_PREFIX + "invalid_token_count"
  private final val CHEMIST_CHECK_FAILURES = CHEMIST_CHECK_PREFIX + "failures_count"
  private final val CHEMIST_CHECK_RETRIES = CHEMIST_CHECK_PREFIX + "retries_count"

  private final val IAM_PROXY_PREFIX = "iam_proxy."
  private final val IAM_PROXY_REQUESTS = IAM_PROXY_PREFIX + "requests_count"
  private final val IAM_PROXY_MSEC = IAM_PROXY_PREFIX + "request_msec"
  private final val IAM_PROXY_RETRIES = IAM_PROXY_PREFIX + "retries_count"
  private final val IAM_PROXY_FAILURES = IAM_PROXY_PREFIX + "failures_count"

  private final val CAL_ENABLEMENT_PREFIX = "cal_enablement."
  private final val CAL_ENABLEMENT_READ_ENABLED = CAL_ENABLEMENT_PREFIX + "read_enabled_count"
  private final val CAL_ENABLEMENT_WRITE_ENABLED = CAL_ENABLEMENT_PREFIX + "write_enabled_count"
  private final val CAL_ENABLEMENT_DISABLED = CAL_ENABLEMENT_PREFIX + "disabled_count"
  private final val CAL_ENABLEMENT_FAILURES = CAL_ENABLEMENT_PREFIX + "failures_count"

  private final val SUPER_TOKEN_VERIFY = "super_token_verify."
  private final val SUPER_TOKEN_VERIFY_REQUESTS = SUPER_TOKEN_VERIFY + "requests_count"
  private final val SUPER_TOKEN_VERIFY_FAILURES = SUPER_TOKEN_VERIFY + "failures_count"

  private final val CRED_REFRESH_PREFIX = "google_credential_refresh."
  private final val CRED_REFRESH_REQUESTS = CRED_REFRESH_PREFIX + "requests_count"
  private final val CRED_REFRESH_FAILURES = CRED_REFRESH_PREFIX + "failures_count"
  private final val CRED_REFRESH_RETRIES = CRED_REFRESH_PREFIX + "retries_count"

  private final val ALLOCATIONS_PREFIX = "allocations."
  private final val ALLOCATIONS_THREAD_GROUP_PREFIX = ALLOCATIONS_PREFIX + "thread_group."
  private final val ALLOCATIONS_ENCODING = ALLOCATIONS_PREFIX + "encoding_count"
  private final val ALLOCATIONS_DECODING = ALLOCATIONS_PREFIX + "decoding_count"
  private final val ALLOCATIONS_ASSEMBLE_DOC_LIST = ALLOCATIONS_PREFIX + "assemble_doc_list_count"
  private final val ALLOCATIONS_NAMESPACE_ACTOR_HANDLE_MESSAGE = ALLOCATIONS_PREFIX + "namespace_actor_handle_message_count"
  private final val ALLOCATIONS_BROADCAST_RECEIVE = ALLOCATIONS_PREFIX + "broadcast_receive_count"
  private final val ALLOCATIONS_TOTAL = ALLOCATIONS_PREFIX + "total"

  private final val STATS_PREFIX = "stats."
  private final val STATS_REPORTING = STATS_PREFIX + "num_stats_reported"
  private final val STATS_REPORTING_INTERNAL = STATS_PREFIX + "num_stats_reported_internal"

  private final val METASTORE_READ_NS_TIME = "datastore_metadata.read_ns_time_ms"
  private final val METASTORE_CREATE_NS_TIME = "datastore_metadata.create_ns_time_ms"
  private final val METASTORE_UPDATE_NS_TIME = "datastore_metadata.update_ns_time_ms"
  private final val METASTORE_COMPARE_SWAP_NS_TIME = "datastore_metadata.compare_swap_ns_time_ms"
  private final val METASTORE_CREATE_RULESET = "datastore_metadata.create_ruleset_count"
  private final val METASTORE_CREATE_RULESET_FAILURE = "datastore_metadata.create_ruleset_failure_count"
  private final val METASTORE_SET_RULESET_LABELS = "datastore_metadata.set_ruleset_labels"
  private final val METASTORE_SET_RULESET_LABELS_FAILURE = "datastore_metadata.set_ruleset_labels_failure_count"
  private final val METASTORE_SOCKETS = "datastore_metadata.socket_count"
  private final val METASTORE_CURRENT_STATS_QUERY = "datastore_metadata.current_stats_query_count"
  private final val METASTORE_PROPAGATION_REQUESTS = "metastore_propagation.request_count"

  private final val STATE_CHANGE_PREFIX = "namespace_actor.state."

  private final val DURABLE_PREFIX = "durable."
  private final val DURABLE_PERSIST_ASYNC_TIME_MICROS = DURABLE_PREFIX + "persist_async_micros"
  private final val DURABLE_PERSIST_BYTES = DURABLE_PREFIX + "persist_bytes"
  private final val DURABLE_DELETED_PAYLOADS = DURABLE_PREFIX + "deleted_payloads"
  private final val DURABLE_DELETE_LATENCY_MICROS = DURABLE_PREFIX + "delete_latency_mircos"
  private final val DURABLE_POLL_PAYLOADS = DURABLE_PREFIX + "poll_payloads"
  private final val DURABLE_POLL_BYTES = DURABLE_PREFIX + "poll_bytes"
  private final val DURABLE_POLL_LATENCY_MICROS = DURABLE_PREFIX + "poll_latency_micros"
  private final val DURABLE_WORKING_SET_FULL_REQUESTS = DURABLE_PREFIX + "full_working_set_requests"
  private final val DURABLE_POLL_FAILURE = DURABLE_PREFIX + "poll_failure"
  private final val DURABLE_PERSIST_FAILURE = DURABLE_PREFIX + "persist_failure"
  private final val DURABLE_PERSIST_REJECTED = DURABLE_PREFIX + "persist_rejected"
  private final val DURABLE_DELETE_FAILURE = DURABLE_PREFIX + "delete_failure"
  private final val DURABLE_UPSTREAM_FAILURE = DURABLE_PREFIX + "upstream_failure"

  private final val GARBAGE_COLLECTED_BYTE_BUFFER_NON_ZERO_REF_COUNT = "garbage_collected_byte_buffer_non_zero_ref_count"

  private final val STS_WAIT_TIME = "sts.wait_time."
  private final val STS_FETCH_TIME = "sts.fetch_time."

  //
  // BEGIN REST HITS
  //

  private final val REST_GET = "rest.hits.get"
  private final val REST_GET_SHALLOW = "rest.hits.get_shallow"
  private final val REST_PUT = "rest.hits.put"
  private final val REST_POST = "rest.hits.post"
  private final val REST_PATCH = "rest.hits.patch"
  private final val REST_DELETE = "rest.hits.delete"

  //
  // END REST HITS
  //

  private final val REST_UNEXPECTED_ACTOR_MSG_RESPONSE = "rest.errors.unexpected_actor_msg_response"
  private final val RTRANS_PREFIX = "rest.transactions"

  private final val ETAG_PREFIX = s"$RTRANS_PREFIX.etag"
  private final val REST_TRANSACTIONS_ETAG_GET = s"$ETAG_PREFIX.hits.get"
  private final val REST_TRANSACTIONS_ETAG_PUT = s"$ETAG_PREFIX.hits.put"
  private final val REST_TRANSACTIONS_ETAG_POST = s"$ETAG_PREFIX.hits.post"
  private final val REST_TRANSACTIONS_ETAG_PATCH = s"$ETAG_PREFIX.hits.patch"
  private final val REST_TRANSACTIONS_ETAG_DELETE = s"$ETAG_PREFIX.hits.delete"

  private final val IF_MATCH_PREFIX = s"$RTRANS_PREFIX.if_match"
  private final val REST_TRANSACTIONS_IF_MATCH_PUT = s"$IF_MATCH_PREFIX.hits.put"
  private final val REST_TRANSACTIONS_IF_MATCH_DELETE = s"$IF_MATCH_PREFIX.hits.delete"

  private final val IF_NONE_MATCH_PREFIX = s"$RTRANS_PREFIX.if_none_match"
  private final val REST_TRANSACTIONS_IF_NONE_MATCH_GET = s"$IF_NONE_MATCH_PREFIX.hits.get"
  private final val REST_TRANSACTIONS_IF_NONE_MATCH_PUT = s"$IF_NONE_MATCH_PREFIX.hits.put"

  private final val REST_TRANSACTIONS_HASH_FAILURE = s"$RTRANS_PREFIX.errors.hash_failure"
  private final val REST_GCLOUD_AUTH = "rest.gcloud_auth"

  private final val TRANSACTIONS_HASH_TIME_MILLIS = "transactions.hash_time_millis"
  private final val TRANSACTIONS_HASH_IN_NETTY_TIME_MILLIS = "transactions.hash_in_netty_time_millis"

  // Rest Proxy Stats
  private final val REST_PROXY_LATENCIES = "rest.proxy.latency"
  private final val REST_PROXY_CONNECT_FAILURE = "rest.proxy.connect_failure."
  private final val REST_PROXY_DNS_LATENCY = "rest.proxy.dns_latency"

  private final val RT_PUT = "realtime.hits.put"
  private final val RT_MERGE = "realtime.hits.merge"
  private final val RT_ONDISCONNECT_PUT = "realtime.hits.ondisconnect.put"
  private final val RT_ONDISCONNECT_MERGE = "realtime.hits.ondisconnect.merge"
  private final val RT_ONDISCONNECT_CANCEL = "realtime.hits.ondisconnect.cancel"
  private final val RT_LISTEN = "realtime.hits.listen"
  private final val RT_COMPOUND_LISTEN = "realtime.hits.compound_listen"
  private final val RT_UNTAGGED_LISTEN = "realtime.hits.untagged_listen"
  private final val RT_GET = "realtime.hits.get"
  private final val RT_UNLISTEN = "realtime.hits.unlisten"
  private final val RT_AUTH_FAILURE = "realtime.hits.auth_failure"
  private final val RT_AUTH_SUCCESS = "realtime.hits.auth_success"
  private final val RT_UNAUTH = "realtime.hits.unauth"
  private final val RT_REDIRECT = "realtime.redirects"
  private final val RT_DATA_UPDATE = "realtime.dataupdate"
  private final val LATENCY_PREFIX = "latency."
  private final val RT_LISTEN_CACHE_MISS = "realtime.listen_cache_miss"
  private final val RT_LISTEN_CACHE_HIT = "realtime.listen_cache_hit"
  private final val RT_DUP_PUT_IGNORED = "realtime.dup_put_ignored"

  private final val RT_CONCURRENTS_FROM_NSSTATS = "realtime.concurrents_from_nsstats"
  private final val RT_CONCURRENTS = "realtime.concurrents"
  private final val RT_RTCLIENTS = "realtime.clients"
  private final val RT_LONGPOLL_CONCURRENTS = "realtime.longpoll_concurrents"
  private final val RT_LONGPOLL_CLEANUP_TIME_COUNT = "realtime.longpoll_cleanup_time_count"

  private final val RT_GCLOUD_AUTH = "realtime.gcloud_auth"
  private final val TR_PREFIX = "triggers"
  private final val TRIGGER_JOURNAL_WRITE_FAILURES = TR_PREFIX + ".journal.write_failures"
  private final val TRIGGER_JOURNAL_REMOVE_FAILURES = TR_PREFIX + ".journal.remove_failures"
  private final val TRIGGER_JOURNAL_READ_FAILURES = TR_PREFIX + ".journal.read_failures"

  /**
   * The methods above adjust this value, and its gauge reads it each time gauges are collected.
   */
  private val concurrentsFromNSStats = new AtomicLong
  addGauge(RT_CONCURRENTS_FROM_NSSTATS, gauge = () => concurrentsFromNSStats.get())

  private val listenerTreeSize = new AtomicLong
  addGauge(LISTENER_TREE, gauge = () => listenerTreeSize.get())

  private val securityListenerTreeSize = new AtomicLong
  addGauge(SECURITY_LISTENER_TREE, gauge = () => securityListenerTreeSize.get())

  private val listenerNodeSize = new AtomicLong
  addGauge(LISTENER_TREE_NODES, gauge = () => listenerNodeSize.get())

  private val transportSwitches = new AtomicLong
  // SWITCH_ACTIVE shows switches started and not yet ended, as counted by the start and end calls
  // above.
  addGauge(SWITCH_ACTIVE, gauge = () => transportSwitches.get())

  //
  // BEGIN ACTORS
  //

  private final val ACTORS_PREFIX = "actors."

  private final val ROOT_MAILBOX = s"${ACTORS_PREFIX}root_max"
  private final val BROADCAST_MAILBOX = s"${ACTORS_PREFIX}broadcast_max"
  private final val OPERATIONS_QUEUE_COUNT = s"${ACTORS_PREFIX}operations_queue_count"
  private final val PERSISTENCE_DATA_CACHE_SIZE = "persistence.data_cache.bytes"
  private final val PERSISTENCE_DATA_CACHE_NODES_SIZE = "persistence.data_cache.nodes"
  private final val PERSISTENCE_DOC_CACHE_SIZE = "persistence.doc_cache.bytes"
  private final val PERSISTENCE_INDEX_CACHE_SIZE = "persistence.index_cache.bytes"

  private final val BIG_ARRAY_MAPS_CREATED_COUNT = "bigarraymap.created_count"
  private final val BIG_ARRAY_MAPS_CREATED_SIZE_COUNT = "bigarraymap.created_size_count"
  private final val BIG_ARRAY_MAPS_CONVERTED_COUNT = "bigarraymap.converted_count"
  private final val BIG_ARRAY_MAPS_CONVERTED_SIZE_COUNT = "bigarraymap.converted_size_count"

  private final val LOG_PREFIX = "log"
  private final val LOG_QUEUED_COUNT = s"$LOG_PREFIX.queued_count"

  private final val DATA_CLIENT_PREFIX = s"${ACTORS_PREFIX}data_client"
  private final val DATA_CLIENT_QUEUE_MESSAGES_COUNT = s"$DATA_CLIENT_PREFIX.queued_messages_count"
  private final val DATA_CLIENT_QUEUE_BYTES_COUNT = s"$DATA_CLIENT_PREFIX.queued_bytes_count"

  /**
   * One map per aggregate gauge; values are closures supplied per namespace, keyed by statsName,
   * and called only when the aggregates below are read.
   */
  private final val rootMailboxGauges: ConcurrentHashMap[String, () => Double] = new ConcurrentHashMap[String, () => Double]
  private final val broadcastMailboxGauges: ConcurrentHashMap[String, () => Double] = new ConcurrentHashMap[String, () => Double]
  private final val operationsQueueCountGauges: ConcurrentHashMap[String, () => Double] = new ConcurrentHashMap[String, () => Double]
  private final val dataClientQueueMessagesGauges: ConcurrentHashMap[String, () => Double] = new ConcurrentHashMap[String, () => Double]
  private final val dataClientQueueBytesGauges: ConcurrentHashMap[String, () => Double] = new ConcurrentHashMap[String, () => Double]

  private final val persistenceDataCacheGauges: ConcurrentHashMap[String, () => Double] = new ConcurrentHashMap[String, () => Double]
  private final val persistenceDataCacheNodesGauges: ConcurrentHashMap[String, () => Double] = new ConcurrentHashMap[String, () => Double]
  private final val persistenceDocCacheGauges: ConcurrentHashMap[String, () => Double] = new ConcurrentHashMap[String, () => Double]
  private final val persistenceIndexCacheGauges: ConcurrentHashMap[String, () => Double] = new ConcurrentHashMap[String, () => Double]

  /**
   * Namespace key to replay log, filled by addMessageLog and emptied one entry at a time by
   * removeMessageLog.
   */
  private val namespaceActorMessageLogs = new ConcurrentHashMap[String, ActorMessageLog[NamespaceEnvelope]]

  // The listeners are registered during object initialization, so FbBigArrayMap events before this
  // object is first touched are not counted.
  FbBigArrayMap.Stats.registerCreateListener(onBigArrayMapCreated)
  FbBigArrayMap.Stats.registerConvertListener(onBigArrayMapConverted)

  addGauge(LOG_QUEUED_COUNT, gauge = () => operationLog.count)
  // Sums by calling every registered closure, so with no entries the gauge reads 0.0.
  addGauge(DATA_CLIENT_QUEUE_MESSAGES_COUNT, gauge = () => dataClientQueueMessagesGauges.valuesIterator.map { fn => fn() }.sum)
  addGauge(DATA_CLIENT_QUEUE_BYTES_COUNT, gauge = () => dataClientQueueBytesGauges.valuesIterator.map { fn => fn() }.sum)

  addGauge(ROOT_MAILBOX, gauge = () => {
    // The emptiness check is needed because max on an empty iterator throws; closures returning 3,
    // 7 and 2 give 7, and no closures give 0.
    if (rootMailboxGauges.nonEmpty) {
      rootMailboxGauges.valuesIterator.map { fn => fn() }.max
    } else {
      0
    }
  })

  addGauge(BROADCAST_MAILBOX, gauge = () => {
    // Same maximum rule and empty fallback as the root mailbox gauge.
    if (broadcastMailboxGauges.nonEmpty) {
      broadcastMailboxGauges.valuesIterator.map { fn => fn() }.max
    } else {
      0
    }
  })

  // Sum gauges need no emptiness check, since an empty sum is 0.0.
  addGauge(OPERATIONS_QUEUE_COUNT, gauge = () => operationsQueueCountGauges.valuesIterator.map { fn => fn() }.sum)
  addGauge(PERSISTENCE_DATA_CACHE_SIZE, gauge = () => persistenceDataCacheGauges.valuesIterator.map { fn => fn() }.sum)
  addGauge(PERSISTENCE_DATA_CACHE_NODES_SIZE, gauge = () => persistenceDataCacheNodesGauges.valuesIterator.map { fn => fn() }.sum)
  addGauge(PERSISTENCE_DOC_CACHE_SIZE, gauge = () => persistenceDocCacheGauges.valuesIterator.map { fn => fn() }.sum)
  addGauge(PERSISTENCE_INDEX_CACHE_SIZE, gauge = () => persistenceIndexCacheGauges.valuesIterator.map { fn => fn() }.sum)

  //
  // END ACTORS
  //

  // Keys touched within the last lease length
  private[firebase] final val recentWrites = CacheBuilder.newBuilder
    .expireAfterAccess(Duration.ofMillis(FeatureFlags.FbkvLeaseLengthMillis.value.toLong))
    .concurrencyLevel(1)
    .build(CacheLoader.from[String, AnyRef]((x: String) => ""))

  // A get on recentWrites loads a placeholder value for a new key and refreshes its access time;
  // entries expire after the lease length, read from FeatureFlags once at initialization, so later
  // flag changes do not reach this cache. Guava's size() is approximate and can include expired
  // entries not yet cleaned up.
  addGauge("fbkv.lease.active", gauge = () => recentWrites.size())

  /**
   * A Scala DynamicVariable that holds false until a withValue call rebinds it for the enclosed
   * block on that thread and the threads it starts.
   */
  private val proxyDNSResolutionRunning = new DynamicVariable[Boolean](false)

  /**
   * Every counter update goes through here: name and label become a Stat key in collection, and
   * count defaults to 1.
   */
  private def incrementCounter(counterName: String, count: Long = 1, label: Label = NoLabel) {
    collection.incr(Stat(label, counterName), count)
  }

  /**
   * T-digest samples take Double values and go to metricCollection.
   */
  private def addTDigestMetric(metricName: String, value: Double, label: Label = NoLabel) {
    metricCollection.addTDigestMetric(Stat(label, metricName), value)
  }

  /**
   * Int samples, used for the latency-style metrics, also go to metricCollection.
   */
  private def addMetric(metricName: String, value: Int, label: Label = NoLabel) {
    metricCollection.addMetric(Stat(label, metricName), value)
  }

  /**
   * Public, unlike the other helpers, so code outside this object can register gauges in the
   * global collection; the function is called whenever the collection reads its gauges.
   */
  def addGauge(name: String, label: Label = NoLabel, gauge: () => Double) {
    collection.addGauge(Stat(label, name), gauge)
  }

  private def getGauge(name: String, label: Label = NoLabel) = {
    // An unregistered name reads as 0.0, so callers cannot tell it from a gauge whose value is
    // zero.
    collection.getGauge(Stat(label, name)).getOrElse(0.0)
  }

  //
  //  END PRIVATE IMPLEMENTATION
  //
  def recordNewNamespaceActor() {
    // New actors enter the active count; no method here adds one straight to the inactive count.
    activeNamespaceActors.incrementAndGet()
  }

  def recordStoppedNamespaceActor() {
    // Only the active count is lowered, so an idle actor needs namespaceActorIdleToActive before
    // it is recorded as stopped, or the inactive gauge keeps counting it.
    activeNamespaceActors.decrementAndGet()
  }

  def namespaceActorIdleToActive() {
    // The move touches both gauges in two steps, decrement first, so a reader between the two
    // calls can briefly see the actor in neither count.
    inactiveNamespaceActors.decrementAndGet()
    activeNamespaceActors.incrementAndGet()
  }

  def namespaceActorActiveToIdle() {
    // Reverse of the move above; each call should follow the actor being counted as active, or the
    // active count goes negative.
    activeNamespaceActors.decrementAndGet()
    inactiveNamespaceActors.incrementAndGet()
  }
}
