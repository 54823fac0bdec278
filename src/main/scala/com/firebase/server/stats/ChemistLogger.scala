/*
 * Turns per-namespace counters and gauges from a shared StatsCollection into Chemist report
 * payloads and sends them on a timer. ChemistLogger ticks every period divided by numShards and
 * hands each tick to one ChemistWorker taken from a Ring. Each worker owns the namespaces whose
 * name hashes to its shard number. A worker run reads its StatsListener, splits each stat key into
 * namespace and metric, and accumulates tracked values in PerNamespaceMetrics. It then builds one
 * operation per project-backed namespace, plus App Check operations per project, attaching quota
 * values every intervalsPerQuotaUpdate runs and the daily maximum of concurrents when the day
 * changes between runs.
 */
package com.firebase.server.stats

import com.fasterxml.jackson.annotation.{JsonIgnoreProperties, JsonProperty}
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.core.NamespaceBundle
import com.firebase.core.metadata.{MeteredPlan, Project}
import com.firebase.core.namespace.{MessageNames, NamespaceSystem}
import com.firebase.util.collections.Ring
import com.firebase.util.process.PeriodicBackgroundProcess
import com.firebase.util.stats.{NoLabel, StatsCollection, StatsListener, StatsSummary}
import com.firebase.util.logging.Logging
import com.twitter.conversions.DurationOps._
import com.twitter.util.{Duration, Time}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

object ChemistJSONConfig {
  /**
   * Parses the whole file as JSON and calls get on the result, so an unreadable or malformed file
   * throws here instead of yielding a config.
   */
  def loadFromFile(filename: String): ChemistJSONConfig = JSONEncoder.parseFile[ChemistJSONConfig](filename).get
}

/**
 * Raw JSON shape of the settings; unknown keys are ignored, and the Option fields may be absent
 * from the file. The JSON key reportBandwidthFromNSS lands in the field reportBandwidth.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ChemistJSONConfig(
                              @JsonProperty("chemistUrl") chemistUrl: String,
                              @JsonProperty("intervalsPerQuotaUpdate") intervalsPerQuotaUpdate: Option[Int],
                              @JsonProperty("maxBatchSize") maxBatchSize: Option[Int],
                              @JsonProperty("numShards") numShards: Option[Int],
                              @JsonProperty("reportBandwidthFromNSS") reportBandwidth: Option[Boolean],
                              @JsonProperty("reportQuota") reportQuota: Boolean,
                              @JsonProperty("secondsPerInterval") secondsPerInterval: Option[Int],
                              @JsonProperty("serviceConfigId") serviceConfigId: Option[String],
                              @JsonProperty("serviceName") serviceName: String,
                              @JsonProperty("region") region: String)

/**
 * Default numbers named after the optional JSON settings: a quota update every 15 intervals, 12
 * shards and 60-second intervals.
 */
object ChemistLoggerConfig {
  final val DEFAULT_INTERVALS_PER_QUOTA_UPDATE = 15
  final val DEFAULT_NUM_SHARDS = 12
  final val DEFAULT_SECONDS_PER_INTERVAL = 60
}

/**
 * Settings read by the logger and its workers: period is one full reporting window per worker,
 * numShards is both the worker count and the shard modulus, and intervalsPerQuotaUpdate is the
 * number of runs between quota attachments, which must be positive because run takes iter modulo
 * it.
 */
case class ChemistLoggerConfig(
                                chemistUrl: String,
                                period: Duration,
                                numShards: Int,
                                serviceConfigId: Option[String],
                                serviceName: String,
                                reportQuota: Boolean,
                                zone: String,
                                maxBatchSize: Int,
                                reportBandwidth: Boolean,
                                intervalsPerQuotaUpdate: Int)

object ChemistLogger {

  object Constants {
    /**
     * Every tracked counter name ends with this suffix; the breakdown helpers strip it to get the
     * bare operation or message name.
     */
    private[stats] val COUNT_POSTFIX = "_count"

    private[stats] val BANDWIDTH_OUTGOING = "bandwidth.outgoing_byte" + COUNT_POSTFIX
    private[stats] val NS_ACTOR_TIME = "namespace_actor_time" + COUNT_POSTFIX
    private[stats] val NS_ACTOR_TIME_PREFIX = "namespace_actor_time."
    private[stats] val OPERATION_TYPE_PREFIX = "operation_type."
    private[stats] val FIRESTORE_ESTIMATION_PREFIX = "firestore_estimation."
    private[stats] val RULES_EVALUATION_TYPE_PREFIX = "rules_evaluation."
    private[stats] val SSL_HANDSHAKE = "ssl.handshake" + COUNT_POSTFIX
    private[stats] val SSL_SESSION_REUSED = "ssl.reused_session" + COUNT_POSTFIX
    private[stats] val BROADCAST_ACTOR_TIME = "broadcast_actor_time" + COUNT_POSTFIX
    private[stats] val SENT_RESPONSES = "network.response" + COUNT_POSTFIX
    private[stats] val BYTES_WRITTEN = "persistence.snapshot.bytes_write" + COUNT_POSTFIX
    private[stats] val DATA_READ_BYTES = "bandwidth.outgoing_payload_byte" + COUNT_POSTFIX

    import com.firebase.core.util.UserAgentSummary.Device._

    private[this] val CLIENT_TYPE_PREFIX = "client_type."
    private[stats] val UA_ANDROID: String = CLIENT_TYPE_PREFIX + Android.name + COUNT_POSTFIX
    private[stats] val UA_IOS: String = CLIENT_TYPE_PREFIX + Ios.name + COUNT_POSTFIX
    private[stats] val UA_JVM: String = CLIENT_TYPE_PREFIX + Jvm.name + COUNT_POSTFIX
    private[stats] val UA_NODE: String = CLIENT_TYPE_PREFIX + Node.name + COUNT_POSTFIX
    private[stats] val UA_MISC: String = CLIENT_TYPE_PREFIX + Unknown.name + COUNT_POSTFIX

    private[stats] val CONCURRENTS = "realtime.concurrents"

    /**
     * Counter metric names matched exactly; the part of a stat key after the namespace must equal
     * one of these to be kept.
     */
    private[stats] val TRACKED_COUNTERS: Set[String] = Set(
      BANDWIDTH_OUTGOING,
      NS_ACTOR_TIME,
      UA_ANDROID,
      UA_IOS,
      UA_JVM,
      UA_NODE,
      UA_MISC,
      SSL_HANDSHAKE,
      SSL_SESSION_REUSED,
      BROADCAST_ACTOR_TIME,
      SENT_RESPONSES,
      BYTES_WRITTEN,
      DATA_READ_BYTES
    )

    /**
     * Counters under this prefix are grouped by project id rather than namespace and become App
     * Check verdict counts.
     */
    private[stats] val APPCHECK_COUNTER_PREFIX = "appcheck."
    /**
     * Counter metric names kept by prefix; each prefix has its own breakdown helper in
     * ChemistWorker. The trailing dot means plain totals such as namespace_actor_time_count do not
     * match here and are not counted twice in the breakdowns.
     */
    private[stats] val TRACKED_COUNTER_PREFIX: Set[String] = Set(
      NS_ACTOR_TIME_PREFIX,
      OPERATION_TYPE_PREFIX,
      FIRESTORE_ESTIMATION_PREFIX,
      RULES_EVALUATION_TYPE_PREFIX
    )

    /**
     * Gauges are only taken from this set; every other gauge in the summary is dropped.
     */
    private[stats] val TRACKED_GAUGES = Set(
      CONCURRENTS
    )

    private[stats] val CHEMIST_PREFIX = "firebasedatabase.googleapis.com"
    private[stats] val OPERATION_NAME = "firebase.DatabaseReport"
    private[stats] val CONCURRENTS_CHEMIST_METRIC = CHEMIST_PREFIX + "/network/active_connections"

    // Approximate: the concurrents are sampled once per reporting interval, so shorter spikes may be missed.
    private[stats] val MAX_CONCURRENTS_CHEMIST_METRIC = CHEMIST_PREFIX + "/network/max_connections_approx"

    private[stats] val NS_ACTOR_TIME_CHEMIST_METRIC = CHEMIST_PREFIX + "/io/utilization"
    private[stats] val NS_ACTOR_TIME_BREAKDOWN_CHEMIST_METRIC = CHEMIST_PREFIX + "/io/database_load"
    private[stats] val BANDWIDTH_CHEMIST_METRIC = CHEMIST_PREFIX + "/network/sent_bytes_count"
    private[stats] val BANDWIDTH_QUOTA_CHEMIST_METRIC = CHEMIST_PREFIX + "/network/monthly_sent"
    private[stats] val BANDWIDTH_LIMIT_CHEMIST_METRIC = CHEMIST_PREFIX + "/network/monthly_sent_limit"
    private[stats] val BANDWIDTH_OVERQUOTA_CHEMIST_METRIC = CHEMIST_PREFIX + "/network/disabled_for_overages"
    private[stats] val STORAGE_OVERQUOTA_CHEMIST_METRIC = CHEMIST_PREFIX + "/storage/disabled_for_overages"
    private[stats] val HTTPS_REQUESTS_CHEMIST_METRIC = CHEMIST_PREFIX + "/network/https_requests_count"
    private[stats] val BROADCAST_ACTOR_TIME_CHEMIST_METRIC = CHEMIST_PREFIX + "/network/broadcast_load"
    private[stats] val SENT_RESPONSES_CHEMIST_METRIC = CHEMIST_PREFIX + "/io/sent_responses_count"
    private[stats] val BYTES_WRITTEN_CHEMIST_METRIC = CHEMIST_PREFIX + "/io/persisted_bytes_count"
    private[stats] val DATA_READ_BYTES_CHEMIST_METRIC = CHEMIST_PREFIX + "/network/sent_payload_bytes_count"
    private[stats] val OPERATION_TYPE_CHEMIST_METRIC = CHEMIST_PREFIX + "/network/api_hits_count"
    private[stats] val FIRESTORE_ESTIMATION_CHEMIST_METRIC = CHEMIST_PREFIX + "/network/firestore_estimation_count"
    private[stats] val RULES_EVALUATIONS_CHEMIST_METRIC = CHEMIST_PREFIX + "/rules/evaluation_count"
    private[stats] val STORAGE_LIMIT_CHEMIST_METRIC = CHEMIST_PREFIX + "/storage/limit"
    private[stats] val UA_ANDROID_CHEMIST_METRIC = CHEMIST_PREFIX + "/client/ua/android"
    private[stats] val UA_IOS_CHEMIST_METRIC = CHEMIST_PREFIX + "/client/ua/ios"
    private[stats] val UA_JVM_CHEMIST_METRIC = CHEMIST_PREFIX + "/client/ua/jvm"
    private[stats] val UA_NODE_CHEMIST_METRIC = CHEMIST_PREFIX + "/client/ua/node"
    private[stats] val UA_MISC_CHEMIST_METRIC = CHEMIST_PREFIX + "/client/ua/misc"

    /**
     * Label keys attached to breakdown values; the Firestore estimation and operation type keys
     * are the same string.
     */
    object Labels {
      private[stats] val NS_ACTOR_TIME_TYPE = "/type"
      private[stats] val SSL_SESSION_REUSED = "/reused_ssl_session"
      private[stats] val OPERATION_TYPE = "/operation_type"
      private[stats] val FIRESTORE_ESTIMATION_OPERATION_TYPE = "/operation_type"
      private[stats] val RULES_EVALUATION_RESULT = "result"
      private[stats] val RULES_EVALUATION_RULESET_LABEL = "ruleset_label"
      private[stats] val RULES_EVALUATION_REQUEST_METHOD = "request_method"
    }

    /**
     * Every database operation carries these two labels, set to the bundle's namespace and the
     * configured zone.
     */
    private[stats] val NAMESPACE_LABEL = "firebasedatabase.googleapis.com/table_name"
    private[stats] val LOCATION_LABEL = "cloud.googleapis.com/location"

    object AppCheck {
      private[stats] val OPERATION_NAME = "firebaseappcheck.googleapis.com/Instance"
      private[stats] val METRIC_NAME = "firebaseappcheck.googleapis.com/services/verdict_count"
      private[stats] val SERVICE_NAME = "firebaseappcheck.googleapis.com/services/verdict_count"
      private[stats] val endpoint = "/v1/services/firebaseappcheck.googleapis.com:report"

      /**
       * Labels shared by all App Check operations of one worker; the _uid joins host name and
       * shard number, e.g. host "db1" with shard 3 gives "db1-3", so each worker on a host reports
       * under its own id.
       */
      private[stats] def operationLabels(hostname: String, shardNum: Int): ChemistOperation.Labels =
        Map("location" -> "global", "app_id" -> "UNKNOWN", "service_id" -> "firebasedatabase.googleapis.com", "_uid" -> s"$hostname-$shardNum")

      /**
       * These values match the literal keys that computeAppCheckMetrics puts on each verdict
       * value.
       */
      object MetricLabels {
        val SECURITY = "security"
        val RESULT = "result"
      }
    }

  }
}

/**
 * This is a top level object for controlling the collection and reporting of statistics to chemist
 */
final class ChemistLogger(config: ChemistLoggerConfig,
                          collection: StatsCollection,
                          nsSystem: NamespaceSystem,
                          chemist: ChemistService) extends PeriodicBackgroundProcess("ChemistLogger", config.period / config.numShards) {

  /**
   * One worker per shard, numbered 0 to numShards - 1; each has its own StatsListener over the
   * shared collection and keeps its own counters between runs.
   */
  val workers = Ring(
    (0 until config.numShards).map(
      nsShard => new ChemistWorker(
        config = config, nsShard = nsShard, nsSystem = nsSystem, chemist = chemist, collection = collection)
    )
  )

  /**
   * Runs every period / numShards, so with 12 shards and a 60-second period a worker runs every 5
   * seconds; if the Ring hands workers out in turn, each worker runs once per full period, which
   * is the window its reports describe.
   */
  override def periodic(): Unit = {
    // Note: running every config.period / config.numShards, execute a single worker
    val worker = workers.next()
    worker.run()
  }
}

object ChemistWorker {

  /**
   * floorMod keeps the shard in 0 until shardCount even for negative hash codes, e.g. a hash of -7
   * with 12 shards gives 5, where % would give -7 and match no worker.
   */
  def shardFn(ns: String, shardCount: Int): Int =
    Math.floorMod(ns.hashCode, shardCount)
}

final class ChemistWorker(config: ChemistLoggerConfig,
                          nsShard: Int,
                          nsSystem: NamespaceSystem,
                          chemist: ChemistService,
                          collection: StatsCollection) extends Logging {

  import ChemistLogger.Constants._

  private val listener: StatsListener = new StatsListener(collection)

  // Not locked: run is not called concurrently with itself
  private var iter: Int = nsShard % config.intervalsPerQuotaUpdate
  /**
   * Set at construction, so the first run compares today with the day the worker was built; it is
   * overwritten at the end of every run.
   */
  private var previousReportTime: Time = Time.now
  /**
   * Highest concurrents gauge seen per namespace since the last daily rollup; raised in
   * computeChemistMetrics on every run and cleared by run once a rollup has been built.
   */
  val maxConcurrentsPerNamespace: mutable.Map[String, Long] = mutable.Map.empty

  /**
   * Lazy, so the host name is looked up only when the first App Check operation is built, then
   * reused for the worker's lifetime.
   */
  lazy val appCheckChemistLabels = ChemistLogger.Constants.AppCheck.operationLabels(nsSystem.hostInfo.thisHost.name, nsShard)

  /**
   * Either payload is None when its operation list came out empty, and run then sends nothing for
   * it.
   */
  case class ChemistPayloads(rtdbPayload: Option[ChemistPayload], appCheckPayload: Option[ChemistPayload])

  /**
   * One reporting cycle: decide whether quota and daily rollups are due, build payloads, send each
   * non-empty one, then reset the daily maximum and record the time.
   */
  def run(): Unit = {
    val timeNow = Time.now
    // iter advances before the check, so quota is due when it wraps to 0; with 15 intervals per
    // update, shard 3 starts at 3 and first reaches 0 on its twelfth run, shard 0 on its
    // fifteenth, which staggers quota reports across workers. An interval count of zero makes this
    // modulo throw ArithmeticException.
    iter = (iter + 1) % config.intervalsPerQuotaUpdate
    val shouldUpdateQuota = iter == 0
    // inDays counts whole days since the epoch, so this is true on the first run after a day
    // boundary, e.g. a previous run at 23:59:58 and this one at 00:00:03 the next day.
    val shouldDoDailyRollups = timeNow.inDays != previousReportTime.inDays

    val payloads = computeChemistPayload(timeNow, shouldUpdateQuota, shouldDoDailyRollups)

    payloads.rtdbPayload.foreach { p =>
      chemist.report(new RTDBChemistService(config.serviceName), p)
    }
    // App Check reporting needs this flag here and again while payloads are built; with it off,
    // appcheck counters are read but never sent.
    if (com.firebase.util.misc.FeatureFlags.AppCheckEnabled.value) {
      payloads.appCheckPayload.foreach { p =>
        chemist.report(AppCheckChemistService, p)
      }
    }

    // Clearing only after the payload is built means the rollup run's own sample still counts
    // toward the day that just ended; the map then restarts from the next run's values.
    if (shouldDoDailyRollups) {
      maxConcurrentsPerNamespace.clear()
    }
    previousReportTime = timeNow
  }

  protected def isMine(bundle: NamespaceBundle) =
    ChemistWorker.shardFn(bundle.namespace, config.numShards) == nsShard

  /**
   * Splits on the first dot only, so "ns1.bandwidth.outgoing_byte_count" becomes "ns1" and
   * "bandwidth.outgoing_byte_count"; a key without any dot gives one element and the pattern
   * bindings in computeChemistPayload throw MatchError.
   */
  private[this] def splitStatName(key: String): Array[String] = {
    key.split("\\.", 2)
  }

  /**
   * Reads one stats summary and turns it into the two payloads for the window ending at now.
   * Counters and gauges are routed by metric name into per-namespace maps, or per-project ones for
   * App Check; then each owned bundle with a project yields at most one database operation, and
   * each project with positive verdicts one App Check operation.
   */
  def computeChemistPayload(now: Time, shouldUpdateQuota: Boolean, shouldDoDailyRollups: Boolean): ChemistPayloads = {
    val stats: StatsSummary = listener.get()
    val counters = stats.getCounters map { p =>
      (p: @unchecked) match {
        case (stat, value) =>
          // Every stat must be unlabelled; a labelled stat fails this assert rather than being
          // merged under the same name.
          assert(stat.label == NoLabel)
          (stat.name, value)
      }
    }
    val gauges = stats.getGauges map { p =>
      (p: @unchecked) match {
        case (stat, value) =>
          assert(stat.label == NoLabel)
          (stat.name, value)
      }
    }
    // Keyed by the namespace part of the stat key; namespaces outside this shard may land here too
    // but are never read, since output is driven by this shard's bundles.
    val newMetrics: mutable.Map[String, PerNamespaceMetrics] = mutable.Map()
    // Keyed by project id, so App Check counts from several namespaces of one project add up.
    val newAppCheckMetrics: mutable.Map[String, PerNamespaceMetrics] = mutable.Map()

    val endTime = now
    // The window spans one period with one second taken off the start, e.g. now 12:05:00 with a
    // 60-second period gives 12:04:01 to 12:05:00; a +0000 offset in the formatted times is
    // rewritten as Z.
    val startTime = now - config.period + 1.second
    val endTimeString = endTime.format("yyyy-MM-dd'T'HH:mm:ssZ").replace("+0000", "Z")
    val startTimeString = startTime.format("yyyy-MM-dd'T'HH:mm:ssZ").replace("+0000", "Z")

    val bundles = nsSystem.getBundles.filter(isMine)
    val namespaceToBundle: Map[String, NamespaceBundle] = bundles.map(b => b.namespace -> b).toMap

    counters.foreach { p =>
      (p: @unchecked) match {
        case (key, value) =>
          val Array(nsName, metric) = splitStatName(key)
          // Exact names are checked first, then prefixes; a metric matching neither and not under
          // appcheck. is ignored.
          if (TRACKED_COUNTERS.contains(metric)) {
            newMetrics.getOrElseUpdate(nsName, new PerNamespaceMetrics()).add(metric, value)
          } else if (TRACKED_COUNTER_PREFIX.exists(prefix => metric.startsWith(prefix))) {
            newMetrics.getOrElseUpdate(nsName, new PerNamespaceMetrics()).add(metric, value)
          } else if (metric.startsWith(APPCHECK_COUNTER_PREFIX)) {
            // App Check counts are kept only when the namespace is one of this shard's bundles and
            // that bundle has a project; otherwise they are dropped.
            namespaceToBundle.get(nsName)
              .flatMap(_.project)
              .foreach(p => newAppCheckMetrics.getOrElseUpdate(p.id, new PerNamespaceMetrics()).add(metric, value))
          }
      }
    }

    gauges.foreach { p =>
      (p: @unchecked) match {
        case (key, value) =>
          val Array(nsName, metric) = splitStatName(key)
          if (TRACKED_GAUGES.contains(metric)) {
            newMetrics.getOrElseUpdate(nsName, new PerNamespaceMetrics()).add(metric, value)
          }
      }
    }

    val appCheckOperations: ListBuffer[ChemistOperation] = new ListBuffer
    if (com.firebase.util.misc.FeatureFlags.AppCheckEnabled.value) {
      // Each project adds at most one operation, holding a single verdict metric value set.
      for ((projectId, metrics) <- newAppCheckMetrics) {
        computeAppCheckMetrics(metrics.metrics) foreach { m =>
          appCheckOperations += ChemistOperation(
            operationName = ChemistLogger.Constants.AppCheck.OPERATION_NAME,
            consumerId = s"project:${projectId}",
            startTime = startTimeString,
            endTime = endTimeString,
            labels = appCheckChemistLabels,
            metricValueSets = List(m))
        }
      }
    }

    val rtdbOperations: ListBuffer[ChemistOperation] = new ListBuffer
    bundles.foreach { bundle =>
      // A namespace with no stats this period still gets an empty map whose missing keys read 0.0,
      // so computeChemistMetrics can look up every tracked name without throwing.
      val perNamespaceMetrics = newMetrics.getOrElse(bundle.namespace, new PerNamespaceMetrics())
      // Bundles without a project are skipped, since the consumer id is built from the project id.
      bundle.project.foreach { (p: Project) =>
        computeChemistMetrics(bundle, perNamespaceMetrics.metrics, shouldUpdateQuota, shouldDoDailyRollups) foreach { m =>
          val labels = ChemistLabels(
            NAMESPACE_LABEL -> bundle.namespace,
            LOCATION_LABEL -> config.zone
          )
          rtdbOperations += ChemistOperation(
            OPERATION_NAME,
            consumerId = "project:" + p.id,
            startTime = startTimeString,
            endTime = endTimeString,
            labels = labels,
            metricValueSets = m)
        }
      }
    }

    val rtdbPayload: Option[ChemistPayload] = rtdbOperations.result() match {
      case Nil => None
      // Without a configured service config id the string "latest" is sent.
      case v   => Some(ChemistPayload(v, config.serviceConfigId.getOrElse("latest")))
    }

    val appCheckPayload: Option[ChemistPayload] = appCheckOperations.result() match {
      case Nil => None
      case v   => Some(ChemistPayload(v, "latest"))
    }

    ChemistPayloads(rtdbPayload, appCheckPayload)
  }

  /**
   * Each stat name must split on dots into exactly four parts, the second and third becoming the
   * upper-cased security and result labels, e.g. "appcheck.a.b.c" with 3.0 gives 3 labelled A and
   * B; any other shape throws MatchError. Values are truncated by toLong, and a project with no
   * positive values yields None.
   */
  private def computeAppCheckMetrics(nsMetrics: mutable.Map[String, Double]): Option[ChemistMetricValue] = {
    val metricValues = new ListBuffer[ChemistValue]
    for ((statName, doubleValue) <- nsMetrics) {
      if (doubleValue > 0) { // Skip reporting if no data.
        statName.split("\\.") match {
          case Array(_, securityLabelValue, resultLabelValue, _) =>
            metricValues.append(ChemistLongValue(
              doubleValue.toLong,
              Map("security" -> securityLabelValue.toUpperCase, "result" -> resultLabelValue.toUpperCase)))
        }
      }
    }
    if (metricValues.isEmpty) None
    else Some(ChemistMetricValue(ChemistLogger.Constants.AppCheck.METRIC_NAME, metricValues.result()))
  }

  /**
   * Builds the metric list for one bundle, or None when nothing was added before the quota step;
   * missing keys read 0.0 through the map's default. Counts are truncated to Long, while actor
   * times are divided by the period in milliseconds to give a busy fraction, e.g. 15000 ms over a
   * 60-second period gives 0.25.
   */
  private def computeChemistMetrics(bundle: NamespaceBundle,
                                    nsMetrics: mutable.Map[String, Double],
                                    shouldUpdateQuota: Boolean,
                                    shouldDoDailyRollups: Boolean): Option[List[ChemistMetricValue]] = {
    import ChemistOperation._
    val ns = bundle.metadata.namespace
    val metricValues = ChemistOperation.newBuilder
    val bandwidthUsage = nsMetrics(BANDWIDTH_OUTGOING).toLong
    if (config.reportBandwidth) {
      metricValues.addNonZero(BANDWIDTH_CHEMIST_METRIC, bandwidthUsage)
    }

    val dataPayloadsRead = nsMetrics(DATA_READ_BYTES).toLong
    metricValues.addNonZero(DATA_READ_BYTES_CHEMIST_METRIC, dataPayloadsRead)
    val nsActorTime = nsMetrics(NS_ACTOR_TIME) / config.period.inMillis
    metricValues.addNonZero(NS_ACTOR_TIME_CHEMIST_METRIC, nsActorTime)
    val broadcastActorTime = nsMetrics(BROADCAST_ACTOR_TIME) / config.period.inMillis
    metricValues.addNonZero(BROADCAST_ACTOR_TIME_CHEMIST_METRIC, broadcastActorTime)
    val realtimeResponses = nsMetrics(SENT_RESPONSES).toLong
    metricValues.addNonZero(SENT_RESPONSES_CHEMIST_METRIC, realtimeResponses)
    val bytesWritten = nsMetrics(BYTES_WRITTEN).toLong
    metricValues.addNonZero(BYTES_WRITTEN_CHEMIST_METRIC, bytesWritten)

    calculateNsActorMetrics(nsMetrics).foreach(v => metricValues += v)
    calculateSslMetrics(nsMetrics).foreach(v => metricValues += v)
    calculateFirestoreEstimationStats(nsMetrics).foreach(v => metricValues += v)
    calculateOperationTypeMetrics(nsMetrics).foreach(v => metricValues += v)
    calculateRulesEvaluationMetrics(nsMetrics).foreach(v => metricValues += v)

    val androidConnections = nsMetrics(UA_ANDROID).toLong
    metricValues.addNonZero(UA_ANDROID_CHEMIST_METRIC, androidConnections)

    val iosConnections = nsMetrics(UA_IOS).toLong
    metricValues.addNonZero(UA_IOS_CHEMIST_METRIC, iosConnections)

    val jvmConnections = nsMetrics(UA_JVM).toLong
    metricValues.addNonZero(UA_JVM_CHEMIST_METRIC, jvmConnections)

    val nodeConnections = nsMetrics(UA_NODE).toLong
    metricValues.addNonZero(UA_NODE_CHEMIST_METRIC, nodeConnections)

    val miscConnections = nsMetrics(UA_MISC).toLong
    metricValues.addNonZero(UA_MISC_CHEMIST_METRIC, miscConnections)

    val concurrents = nsMetrics(CONCURRENTS).toLong
    metricValues.addNonZero(CONCURRENTS_CHEMIST_METRIC, concurrents)
    // The running maximum rises on every run even when no rollup is due; e.g. samples 40, 75 and
    // 60 during a day, then 10 on the first run of the next day, send 75.
    maxConcurrentsPerNamespace(ns) = Math.max(concurrents, maxConcurrentsPerNamespace.getOrElse(ns, 0L))
    if (shouldDoDailyRollups) {
      val maxConcurrents = maxConcurrentsPerNamespace.getOrElse(ns, 0L)
      metricValues.addNonZero(MAX_CONCURRENTS_CHEMIST_METRIC, maxConcurrents)
    }

    // Quota information is only attached when quota updates are due
    metricValues match {
      // If nothing else was added, the bundle produces no operation at all, so quota values are
      // never sent on their own.
      case metricsInfo if metricsInfo.isEmpty => None
      case _ =>
        if (config.reportQuota && shouldUpdateQuota) {
          metricValues += (BANDWIDTH_LIMIT_CHEMIST_METRIC, bundle.metadata.maxBandwidth)
          metricValues += (STORAGE_LIMIT_CHEMIST_METRIC, bundle.metadata.maxStorage)
          // On the metered plan both over-quota flags are sent as false whatever the metadata
          // says; on other plans they mirror the metadata flags.
          val isPayg = bundle.metadata.projectPlan.value.equals(MeteredPlan)
          metricValues += (BANDWIDTH_OVERQUOTA_CHEMIST_METRIC, !isPayg && bundle.metadata.overBandwidthQuota.value)
          metricValues += (STORAGE_OVERQUOTA_CHEMIST_METRIC, !isPayg && bundle.metadata.overStorageQuota.value)
        }
        // Convert to chemist payload
        Some(metricValues.result())
    }
  }

  /**
   * Sums firestore_estimation. counters per operation name, taken as the text after the first dot
   * minus _count, e.g. "firestore_estimation.write_count" at 2.0 gives write 2. Each value is
   * truncated before adding, so 1.6 and 1.7 under one name give 2, not 3. Returns None when no
   * such counter exists.
   */
  def calculateFirestoreEstimationStats(nsMetrics: mutable.Map[String, Double]): Option[ChemistMetricValue] = {
    val opHits = mutable.HashMap.empty[String, Long]
    nsMetrics.foreach { case (metricName, value) =>
      if (metricName.startsWith(FIRESTORE_ESTIMATION_PREFIX)) {
        val Array(_, msgType) = metricName.split("\\.", 2)
        val op = msgType.stripSuffix(COUNT_POSTFIX)
        val count = opHits.getOrElse(op, 0L)
        opHits(op) = count + value.toLong
      }
    }
    val breakdownBuilder = List.newBuilder[ChemistValue]
    opHits.foreach { case (opType, count) =>
      breakdownBuilder += ChemistLongValue(count, ChemistLabels(
        Labels.FIRESTORE_ESTIMATION_OPERATION_TYPE -> opType
      ))
    }
    val breakdowns = breakdownBuilder.result()
    if (breakdowns.isEmpty) None
    else Some(ChemistMetricValue(FIRESTORE_ESTIMATION_CHEMIST_METRIC, breakdowns))
  }

  /**
   * Same grouping as the Firestore estimation step, applied to operation_type. counters and sent
   * as hits per operation type; "operation_type.set" and "operation_type.set_count" both add into
   * set.
   */
  def calculateOperationTypeMetrics(nsMetrics: mutable.Map[String, Double]): Option[ChemistMetricValue] = {
    val opHits = mutable.HashMap.empty[String, Long]
    nsMetrics.foreach { case (metricName, value) =>
      if (metricName.startsWith(OPERATION_TYPE_PREFIX)) {
        val Array(_, msgType) = metricName.split("\\.", 2)
        val op = msgType.stripSuffix(COUNT_POSTFIX)
        val count = opHits.getOrElse(op, 0L)
        opHits(op) = count + value.toLong
      }
    }
    val breakdownBuilder = List.newBuilder[ChemistValue]
    opHits.foreach { case (opType, count) =>
      breakdownBuilder += ChemistLongValue(count, ChemistLabels(
        Labels.OPERATION_TYPE -> opType
      ))
    }
    val breakdowns = breakdownBuilder.result()
    if (breakdowns.isEmpty) None
    else Some(ChemistMetricValue(OPERATION_TYPE_CHEMIST_METRIC, breakdowns))
  }

  /**
   * Sums namespace_actor_time. counters by the public name MessageNames gives each raw message
   * name, so messages sharing a public name add up, then divides each sum by the period in
   * milliseconds, e.g. 6000 ms over 60 seconds gives 0.1.
   */
  def calculateNsActorMetrics(nsMetrics: mutable.Map[String, Double]): Option[ChemistMetricValue] = {
    val nsActorTimes = mutable.HashMap.empty[String, Double]
    nsMetrics.foreach { case (metricName, value) =>
      if (metricName.startsWith(NS_ACTOR_TIME_PREFIX)) {
        val Array(_, msgType) = metricName.split("\\.", 2)
        val message = MessageNames(msgType.stripSuffix(COUNT_POSTFIX))
        val time = nsActorTimes.getOrElse(message.publicName, 0.0)
        nsActorTimes(message.publicName) = time + value
      }
    }
    val totalActorTime = config.period.inMillis
    val breakdownBuilder = List.newBuilder[ChemistValue]
    nsActorTimes.foreach { case (breakdownType, totalTime) =>
      val percentage = totalTime / totalActorTime
      breakdownBuilder += ChemistDoubleValue(percentage, ChemistLabels(Labels.NS_ACTOR_TIME_TYPE -> breakdownType))
    }
    val breakdowns = breakdownBuilder.result()
    if (breakdowns.isEmpty) None
    else Some(ChemistMetricValue(NS_ACTOR_TIME_BREAKDOWN_CHEMIST_METRIC, breakdowns))
  }

  /**
   * Returns None only when both counts are zero; otherwise both values go out, even if one is
   * zero, labelled reused false for full handshakes and true for reused sessions.
   */
  def calculateSslMetrics(nsMetrics: mutable.Map[String, Double]): Option[ChemistMetricValue] = {
    val sslHandshakes = nsMetrics.getOrElse(SSL_HANDSHAKE, 0.0).toLong
    val sslSessionsReused = nsMetrics.getOrElse(SSL_SESSION_REUSED, 0.0).toLong

    if (sslHandshakes == 0 && sslSessionsReused == 0) {
      None
    } else {
      val handshakeValue = ChemistLongValue(sslHandshakes, ChemistLabels(Labels.SSL_SESSION_REUSED -> "false"))
      val reusedSessionsValue = ChemistLongValue(sslSessionsReused, ChemistLabels(Labels.SSL_SESSION_REUSED -> "true"))
      Some(ChemistMetricValue(HTTPS_REQUESTS_CHEMIST_METRIC, List(handshakeValue, reusedSessionsValue)))
    }
  }

  /**
   * Upper-cases the text after the first dot, minus _count, before grouping, so names differing
   * only in case add together. Each grouped name must split into exactly three dot-separated
   * parts, request method, result and ruleset label, e.g. "rules_evaluation.get.allow.main_count"
   * gives GET, ALLOW and MAIN; any other count throws MatchError.
   */
  def calculateRulesEvaluationMetrics(nsMetrics: mutable.Map[String, Double]): Option[ChemistMetricValue] = {
    val evaluations = mutable.HashMap.empty[String, Long]
    nsMetrics.foreach { case (metricName, value) =>
      if (metricName.startsWith(RULES_EVALUATION_TYPE_PREFIX)) {
        val Array(_, msgType) = metricName.split("\\.", 2)
        val methodWithResult = msgType.stripSuffix(COUNT_POSTFIX).toUpperCase
        val count = evaluations.getOrElse(methodWithResult, 0L)
        evaluations(methodWithResult) = count + value.toLong
      }
    }
    val breakdowns = evaluations.map { case (methodWithResult, count) =>
      val Array(requestMethod, result, rulesetLabel) = methodWithResult.split("\\.")
      ChemistLongValue(count, ChemistLabels(
        Labels.RULES_EVALUATION_RESULT -> result,
        Labels.RULES_EVALUATION_REQUEST_METHOD -> requestMethod,
        Labels.RULES_EVALUATION_RULESET_LABEL -> rulesetLabel
      ))
    }.toList
    if (breakdowns.isEmpty) None
    else Some(ChemistMetricValue(RULES_EVALUATIONS_CHEMIST_METRIC, breakdowns))
  }
}

/**
 * Accumulates values per metric name for one namespace or project; missing keys read 0.0, which
 * the metric builders rely on.
 */
class PerNamespaceMetrics {
  val metrics: mutable.Map[String, Double] = mutable.Map.empty[String, Double].withDefaultValue(0.0)

  /**
   * Adds to an existing value or stores the first one, so repeated keys sum, e.g. add("x", 2) then
   * add("x", 3) leaves 5.
   */
  def add(k: String, v: Double): Unit = {
    metrics.contains(k) match {
      case true  => metrics.update(k, metrics(k) + v)
      case false => metrics(k) = v
    }
  }
}
