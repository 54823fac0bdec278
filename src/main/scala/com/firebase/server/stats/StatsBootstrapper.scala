/*
 * Reads the stats settings from a commons Configuration into StatsConfig, throwing
 * MissingResourceException as soon as a required key is absent or invalid. StatsBootstrapper.start
 * then starts the stats reporters from that config. It builds a dotted Graphite prefix from the
 * project and host name and launches two Graphite reporters on different intervals. It clears old
 * temporary JSON stats before the per-namespace JSON file loggers start, then starts the chemist,
 * operation and optional namespace message loggers and the resource monitor, and finally logs a
 * restart. The operation and namespace message loggers register JVM shutdown hooks so that
 * buffered data is written on exit.
 */
package com.firebase.server.stats

import java.util.MissingResourceException

import com.firebase.core.namespace.NamespaceSystem
import com.firebase.core.stats.{GlobalStats, NamespaceStats}
import com.firebase.core.util.HostInfo
import com.firebase.server.stats.replay.PerServerNamespaceMessageLogger
import com.firebase.util.logging.Logging
import com.firebase.util.stats.{LabelType, Stats, StatsCollection}
import com.google.common.net.HostAndPort
import com.twitter.conversions.DurationOps._
import com.twitter.util.Duration
import org.apache.commons.configuration.Configuration

case class StatsConfig(project: String, graphiteServer: HostAndPort, jsonLogger: FileLoggerOptions)

object StatsConfig {
  def loadFromConfigOrThrow(config: Configuration): StatsConfig = {
    // A null value and an empty string both count as missing, so a key set to "" fails the same
    // way as an absent one.
    def requireNonEmptyString(key: String): String = {
      val value = config.getString(key)
      if (value == null || value.isEmpty)
        throw new MissingResourceException(s"Missing property $key", getClass.toString, key)
      value
    }

    // An absent key defaults to -1 and so throws; a configured value of 0 passes this check.
    def requireNonEmptyPositiveInt(key: String): Int = {
      val value = config.getInt(key, -1)
      if (value < 0)
        throw new MissingResourceException(
          s"Missing property or invalid $key",
          getClass.toString,
          key)
      value
    }

    // Keys are checked in the order path, graphite host, graphite port, bucket, so the exception
    // names the first missing key in that order.
    val jsonLoggerPath = requireNonEmptyString("stats.jsonlogger.path")
    val graphiteServer = HostAndPort.fromParts(
      requireNonEmptyString("stats.graphite.host"),
      requireNonEmptyPositiveInt("stats.graphite.port"))

    StatsConfig(
      project = requireNonEmptyString("stats.bucket"),
      graphiteServer = graphiteServer,
      jsonLogger = FileLoggerOptions(jsonLoggerPath))

  }
}

case class FileLoggerOptions(path: String)

object StatsBootstrapper extends Logging {

  /**
   * The general collection is pushed to Graphite every 5 seconds, and the metrics collection every
   * minute.
   */
  private val REPORT_INTERVAL = 5.seconds
  private val METRICS_REPORT_INTERVAL = 1.minute

  def start(config: StatsConfig,
            hostInfo: HostInfo,
            chemistConfig: ChemistJSONConfig,
            operationLogConfig: OperationLoggerConfig,
            recordNamespaceOps: Boolean,
            nsSystem: NamespaceSystem): Unit = {
    info(s"Starting stats recorders with config $config")

    // For project "p" on host "h" this yields "sys.p.h.firebase", which prefixes both Graphite
    // reporters.
    val globalPrefix = List("sys",
                            config.project,
                            hostInfo.thisHost.name,
                            "firebase").mkString(".")
    startGraphiteReporter(globalPrefix,
                          GlobalStats.COLLECTION_NAME,
                          REPORT_INTERVAL,
                          config.graphiteServer)
    startGraphiteReporter(globalPrefix,
                          GlobalStats.METRICS_COLLECTION_NAME,
                          METRICS_REPORT_INTERVAL,
                          config.graphiteServer)

    // Old temporary stats under the same logger options are cleared before the new JSON loggers
    // start writing there.
    JSONLogStatsCleaner.cleanupOldTempStats(config.jsonLogger)
    startPerNamespaceFileReporter(hostInfo, config.jsonLogger)
    startChemistReporters(chemistConfig, nsSystem)
    startOperationLogger(operationLogConfig, hostInfo)
    // Per-namespace message recording runs only when recordNamespaceOps is true.
    if (recordNamespaceOps) startNamespaceMessageLogger(hostInfo)
    startResourceMonitor()

    // The restart is logged only after all reporters above have been started.
    GlobalStats.logFirebaseRestart()
  }

  private def startResourceMonitor(): Unit = new ResourcesMonitor(5.seconds).start()

  private def startNamespaceMessageLogger(hostInfo: HostInfo): Unit = {
    val messageLogger = new PerServerNamespaceMessageLogger(hostInfo.thisHost)
    // Write out pending messages on shutdown
    Runtime.getRuntime.addShutdownHook(new Thread {
      // Calls periodic one last time at JVM exit so that messages still pending are written out.
      override def run() = messageLogger.periodic()
    })
    messageLogger.start()
  }

  private def startOperationLogger(config: OperationLoggerConfig,
                                   hostInfo: HostInfo): Unit = {
    val logger = new OperationLogger(config, hostInfo.thisHost)
    // Flush pending operations on shutdown
    Runtime.getRuntime.addShutdownHook(new Thread {
      override def run() = logger.flushLog()
    })
    logger.start()
  }

  private def startPerNamespaceFileReporter(hostInfo: HostInfo,
                                            options: FileLoggerOptions): Unit =
    // Each collection gets one JSONLogger with a label per LabelType; both GlobalStats collections
    // use GlobalStat, while NamespaceStats uses NamespaceStat.
    List(
      (NamespaceStats.COLLECTION_NAME, NamespaceStat),
      (GlobalStats.METRICS_COLLECTION_NAME, GlobalStat),
      (GlobalStats.COLLECTION_NAME, GlobalStat)
    )
    .foreach({
      case (statName, statType) =>
        // Collects every minute, flushes label files every 5 minutes and refreshes gauges every 15
        // minutes.
        new JSONLogger(
          collection = Stats.get(statName),
          labels = LabelType.all.map(labelType => JSONLoggerLabel(
            hostInfo = hostInfo,
            statsPath = options.path,
            statType = statType,
            labelType = labelType,
            statFilePrefix = statName,
            flushInterval = 5.minutes)),
          period = 1.minute,
          gaugeRefreshTime = 15.minutes
        ).start()
    })

  private def startGraphiteReporter(globalPrefix: String,
                                    statsCollectionName: String,
                                    period: Duration,
                                    server: HostAndPort): Unit =
    // HostAndPort is split back into host and port, because the Graphite config takes them
    // separately.
    GraphiteLogger(GraphiteLoggerConfig(server.getHost, server.getPort, period, globalPrefix),
                   Stats.get(statsCollectionName))
      .start()

  private def startChemistReporters(chemistJSONConfig: ChemistJSONConfig, nsSystem: NamespaceSystem): Unit = {
    // Each unset optional field in ChemistJSONConfig falls back to a default, and reportBandwidth
    // falls back to true.
    val maxChemistBatchSize = chemistJSONConfig.maxBatchSize.getOrElse(ChemistService.DEFAULT_BATCH_SIZE)

    val config = ChemistLoggerConfig(
      chemistUrl = chemistJSONConfig.chemistUrl,
      period = chemistJSONConfig.secondsPerInterval.getOrElse(ChemistLoggerConfig.DEFAULT_SECONDS_PER_INTERVAL).seconds,
      numShards = chemistJSONConfig.numShards.getOrElse(ChemistLoggerConfig.DEFAULT_NUM_SHARDS),
      serviceConfigId = chemistJSONConfig.serviceConfigId,
      serviceName = chemistJSONConfig.serviceName,
      reportQuota = chemistJSONConfig.reportQuota,
      zone = chemistJSONConfig.region,
      maxBatchSize = maxChemistBatchSize,
      reportBandwidth = chemistJSONConfig.reportBandwidth.getOrElse(true),
      intervalsPerQuotaUpdate = chemistJSONConfig.intervalsPerQuotaUpdate.getOrElse(ChemistLoggerConfig.DEFAULT_INTERVALS_PER_QUOTA_UPDATE)
    )
    info(s"Starting chemist logger with config $config")

    val chemistStats: StatsCollection = Stats.get(NamespaceStats.CHEMIST_COLLECTION_NAME)
    val service = ChemistService(config)

    // The logger reads the chemist collection and reports through the service built from the same
    // config.
    new ChemistLogger(config, chemistStats, nsSystem, service).start()
  }

}
