/*
 * Periodically turns a stats collection's snapshot into JSON rows written to files, with one
 * writer per label type. Each period, JSONLogger.periodic pulls counters, changed gauges and
 * metrics, and suffixes their names with .sum or .kv. It then groups them by label and hands each
 * group to the JSONLoggerLabel whose labelType matches. That writer builds global or per-namespace
 * rows according to its StatType, adding host, timestamp and label metadata. It records each new
 * column name as an empty file in a schema directory that every host writing under the same
 * statsPath shares.
 */
package com.firebase.server.stats

import java.nio.file.Paths

import com.firebase.core.metadata.NamespaceId
import com.firebase.core.stats.GlobalStats
import com.firebase.core.util.HostInfo
import com.firebase.util.logging.Logging
import com.firebase.util.process.PeriodicBackgroundProcess
import com.firebase.util.stats.{LabelType, Stat, StatsCollection, StatsListener, StatsSummary}
import com.google.common.annotations.VisibleForTesting
import com.twitter.util.{Duration, Time}
import org.apache.commons.io.FileUtils

import scala.collection.JavaConverters._
import scala.{collection => sc}

class JSONLogger(collection: StatsCollection,
                 labels: Seq[JSONLoggerLabel],
                 period: Duration,
                 gaugeRefreshTime: Duration)
  extends PeriodicBackgroundProcess("JSONLogger", period) {

  private val listener = new StatsListener(collection)

  /**
   * Starts at Time.Bottom so the first getGauges call always refreshes; afterwards it holds the
   * instant the next full gauge emit is due.
   */
  @VisibleForTesting
  private[stats] var refreshCacheTime = Time.Bottom

  /**
   * Last value seen per incoming (unrenamed) gauge key, used to drop unchanged gauges and to emit
   * a gauge once more as it falls to zero.
   */
  @VisibleForTesting
  private[stats] var previousGauges: sc.Map[Stat, Double] = sc.Map.empty

  /**
   * If two labels share a type, toMap keeps the later one in the Seq.
   */
  private val loggers: sc.immutable.Map[LabelType, JSONLoggerLabel] = labels.map {l => (l.labelType, l) }.toMap

  override def periodic(): Unit = {
    val stats = listener.get()

    // Counters get .sum, gauges and metrics .kv; namespace rows later split names on dots and
    // rejoin them with underscores, so the suffix becomes a column-name tail.
    val allStats = (stats.getCounters.view.map {
      case (stat, statValue) => (Stat(stat.label, stat.name + ".sum"), statValue)
    } ++ getGauges(stats).view.map {
      case (stat, statValue) => (Stat(stat.label, stat.name + ".kv"), statValue)
    } ++ stats.getMetrics.view.map {
      case (stat, statValue) => (Stat(stat.label, stat.name + ".kv"), statValue)
    }).groupBy(_._1.label)

    for ((label, statsView) <- allStats) {
      // A label type with no configured writer throws out of periodic and skips the remaining
      // groups, whereas failures inside writeStats are only logged.
      loggers.getOrElse(label.getType, throw new IllegalArgumentException(
        s"unsupported stats label type ${label.getType}")).writeStats(statsView)
      GlobalStats.logStatsNumReported(statsView.size)
    }
  }

  def getGauges(stats: StatsSummary): sc.Map[Stat, Double] = {
    val shouldRefresh = refreshCacheTime <= Time.now

    // Filter the incoming gauges and only keep the ones that are non-zero and
    // have changed if we aren't refreshing
    val rawGauges: sc.Map[Stat, Double] = stats.gauges.filter(entry =>
      currentOrPreviousIsNonZero(entry._1, entry._2) &&
      (shouldRefresh || valueHasChanged(entry)))
    // Renaming happens after filtering so the cache stays keyed by incoming names; e.g. a name
    // x_count loses _count before cleanMetricName.
    val gauges: sc.Map[Stat, Double] = rawGauges.map {

      // Massage the keys to the correct format
      case (key, value) => (Stat(key.label, StatsSummary.cleanMetricName(key.name.replaceAll("_count", ""))), value)
    }

    // On refresh the record is replaced by exactly what was emitted, under the incoming keys that
    // the checks above look up. Between refreshes,
    // valueHasChanged updates it entry by entry.
    if (shouldRefresh) {
      previousGauges = rawGauges
      refreshCacheTime = Time.now + gaugeRefreshTime
    }

    gauges
  }

  // Is true if either the current value or the previously recorded value is non-zero.
  @inline
  private def currentOrPreviousIsNonZero(key: Stat, value: Double): Boolean =
    // Keys never seen count as 0. Example: value 0 after 3 passes, so a drop to zero is emitted
    // once; 0 after 0 is dropped.
    value != 0 || previousGauges.getOrElse(key, 0) != 0

  // Is true if the value differs from the previously recorded one; records the new value.
  @inline
  private def valueHasChanged(metric: (Stat, Double)): Boolean = {
    // Only reached when not refreshing, because the || in getGauges short-circuits.
    val (key, value) = metric
    val previousValue = previousGauges.get(key)
    // An unseen key gives None, so a first sighting is kept and recorded.
    val keep = !previousValue.contains(value)
    if (keep) previousGauges += metric
    keep
  }
}

/**
 * Sealed so the match in writeStatsToFile covers both objects; each toString is the directory name
 * under statsPath/labelType.
 */
sealed trait StatType

object NamespaceStat extends StatType {
  override def toString(): String = "namespace"
}

object GlobalStat extends StatType {
  override def toString(): String = "global"
}

case class JSONLoggerLabel(hostInfo: HostInfo,
                           statsPath: String,
                           statType: StatType,
                           labelType: LabelType,
                           statFilePrefix: String,
                           flushInterval: Duration) extends Logging {

  private val subPath = Paths.get(statsPath, labelType.name, statType.toString)
  private val schemaPath = subPath.resolve("schema")
  /**
   * Data files go under subPath/host; the file name is the prefix, then -label unless NoLabel,
   * then -host, e.g. prefix p, label L, host h gives p-L-h.
   */
  private val writer: IFileBasedLogger = new FileBasedLogger(
    subPath.resolve(hostInfo.thisHost.name),
    Paths.get(statsPath),
    statFilePrefix +
      (if (labelType == LabelType.NoLabel) "" else s"-${labelType.name}") +
      s"-${hostInfo.thisHost.name}",
    flushInterval)

  def writeStats(stats: sc.IterableView[(Stat, Double), Iterable[_]]): Unit = {
    try {
      // An empty batch opens no file, but maybeFinishFile is still called every time; the event
      // timestamp is in epoch seconds.
      if (stats.nonEmpty && writer.openFileMaybe()) {
        writeStatsToFile(stats, System.currentTimeMillis() / 1000)
      }
      writer.maybeFinishFile(false)
    } catch {
      // Every Throwable is logged and swallowed, so one label's failure does not stop the periodic
      // process.
      case t: Throwable => error(s"Cloud not create $labelType $statType json stats file", t)
    }
  }

  private def statNameParts(rawStatName: String): Seq[String] = rawStatName.split("\\.")

  private def writeStatsToFile(stats: sc.IterableView[(Stat, Double), Iterable[_]], eventTimestamp: Long): Unit = {
    statType match {
      case NamespaceStat => writeNamespaceStatsToFile(stats, eventTimestamp)
      case GlobalStat => writeGlobalStatsToFile(stats, eventTimestamp)
    }
  }

  private def writeGlobalStatsToFile(stats: sc.IterableView[(Stat, Double), Iterable[_]], eventTimestamp: Long): Unit = {
    // The schema is read once per call; the local set stops a new name from being touched twice in
    // one batch.
    var schema = getStatsSchema()
    stats.groupBy {
      case (stat, _) => stat.label
    } foreach {
      case (label, labelStats) =>
        val renamedStats = labelStats.map {
          case (stat, statValue) =>
            val statName: String = cleanStatName(stat.name)
            if (!schema.contains(statName)) {
              schema += statName
              addStatToSchema(statName)
            }
            (statName, statValue)
        }
        // Label fields come after the base metadata and stats after both, so on a key clash the
        // later map's value wins.
        val metadata: sc.Map[String, Any] = sc.Map(
          "source_file" -> writer.writeFileName,
          "server" -> hostInfo.thisHost.name,
          "event_timestamp" -> eventTimestamp) ++ label.toJsonMap
        writer.writeJson(metadata ++ renamedStats)
    }
  }

  private def writeNamespaceStatsToFile(allStats: sc.IterableView[(Stat, Double), Iterable[_]], eventTimestamp: Long): Unit = {
    var schema = getStatsSchema()
    allStats.groupBy {
      case (stat, _) =>
        val label = stat.label
        val statName = stat.name
        val statPartNames = statNameParts(statName)
        // Names must start namespace.uuid.project-number; fewer than three dot parts makes head
        // throw, which writeStats logs.
        val namespaceName = statPartNames.head
        val namespaceUuid = statPartNames.tail.head
        val namespaceProjectNumber = statPartNames.tail.tail.head
        (label, namespaceName, namespaceUuid, namespaceProjectNumber)
    } foreach {
      case ((label, namespaceName, namespaceUuid, namespaceProjectNumber), nsStats) =>
        val cleanedStats = nsStats.map {
          case (stat, statValue) =>
            val statPartNames = statNameParts(NamespaceId.stripStatsPrefix(stat.name))
            // Whatever dot parts NamespaceId.stripStatsPrefix leaves are joined with underscores
            // before cleaning.
            val fullStatName = statPartNames.mkString("_")
            val bqStatName = cleanStatName(fullStatName)
            if (!schema.contains(bqStatName)) {
              schema += bqStatName
              addStatToSchema(bqStatName)
            }
            (bqStatName, statValue)
        }

        val metadata: sc.Map[String, Any] = sc.Map(
          "source_file" -> writer.writeFileName,
          "server" -> hostInfo.thisHost.name,
          "namespace_name" -> namespaceName,
          "namespace" -> namespaceUuid,
          "event_timestamp" -> eventTimestamp,
          "project_number" -> namespaceProjectNumber) ++ label.toJsonMap

        writer.writeJson(metadata ++ cleanedStats)
    }
  }

  private def getStatsSchema(): Set[String] = {
    val schemaFile = schemaPath.toFile
    // A failed mkdirs is only logged; listing still proceeds on the path.
    if (!(schemaFile.isDirectory || schemaFile.mkdirs())) {
      error("Wasn't able to mkdirs on: " + schemaFile)
    }
    // Known columns are the file names directly in the schema directory, without recursion.
    FileUtils.listFiles(schemaFile, null /* no filter */, false /* shallow */).asScala.map(_.getName).toSet
  }

  // Adds a stat file to the schema dir (equivalent to adding a column to
  // the schema in a JSON log file)
  private def addStatToSchema(statName: String): Unit = {
    FileUtils.touch(schemaPath.resolve(statName).toFile)
  }

  private def cleanStatName(statName: String): String = {
    // E.g. a.b-c$d becomes a_b_c_d.
    statName.replaceAll("""[$,.-]""", "_")
  }
}
