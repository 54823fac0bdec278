/*
 * Keeps a registry of named stats keyed by Stat: plain counters, flushable timing counters,
 * histogram and t-digest metrics, and gauges backed by callbacks. Writers obtain a metric through
 * the get methods, which create it once and then give every caller the same instance. Readers take
 * snapshots through getCounters, getHistogramMetrics, getTDigestMetrics and getGauges. When
 * includeJvmStats is set, the counter and gauge snapshots also carry JVM figures read from the
 * platform management beans under the NoLabel label. Every registry is a concurrent map, so
 * registration and reads can come from different threads.
 */
package com.firebase.util.stats

import java.lang.management.ManagementFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import com.firebase.util.collections.ConcurrentHashSet
import com.sun.management.UnixOperatingSystemMXBean
import com.twitter.conversions.StringOps._
import com.twitter.util.Try

import scala.collection.JavaConverters._
import scala.collection.mutable

class StatsCollection extends StatsProvider {

  final val prefixesToClear = ConcurrentHashSet.empty[String]
  final val counterMap = new ConcurrentHashMap[Stat, AtomicLong]()
  final val flushableCounterMap = new ConcurrentHashMap[Stat, RCTimingCounter]()
  final val blockingHistogramMetricMap = new ConcurrentHashMap[Stat, BlockingHistogramMetric]()
  final val tDigestMetricMap = new ConcurrentHashMap[Stat, TDigestMetric]()
  /**
   * Gauges are stored as callbacks and run only when a snapshot or getGauge asks for them, so each
   * read reflects the value at that moment.
   */
  final val gaugeMap = new ConcurrentHashMap[Stat, Function0[Double]]()

  /**
   * Checked on every getCounters and getGauges call, so toggling it affects the next snapshot.
   */
  var includeJvmStats = false

  /**
   * Writes a point-in-time reading into out as doubles, all under NoLabel: heap, non-heap,
   * threads, runtime, CPUs, compiler, class loading, memory pools and buffer pools.
   */
  private def fillInJvmGauges(out: mutable.Map[Stat, Double]): Unit = {
    val mem = ManagementFactory.getMemoryMXBean

    val heap = mem.getHeapMemoryUsage
    out += Stat(NoLabel, "jvm_heap_committed") -> heap.getCommitted.asInstanceOf[Double]
    out += Stat(NoLabel, "jvm_heap_max") -> heap.getMax.asInstanceOf[Double]
    out += Stat(NoLabel, "jvm_heap_used") -> heap.getUsed.asInstanceOf[Double]

    val nonheap = mem.getNonHeapMemoryUsage
    out += Stat(NoLabel, "jvm_nonheap_committed") -> nonheap.getCommitted.asInstanceOf[Double]
    out += Stat(NoLabel, "jvm_nonheap_max") -> nonheap.getMax.asInstanceOf[Double]
    out += Stat(NoLabel, "jvm_nonheap_used") -> nonheap.getUsed.asInstanceOf[Double]

    val threads = ManagementFactory.getThreadMXBean
    out += Stat(NoLabel, "jvm_thread_daemon_count") -> threads.getDaemonThreadCount.asInstanceOf[Double]
    out += Stat(NoLabel, "jvm_thread_count") -> threads.getThreadCount.asInstanceOf[Double]
    out += Stat(NoLabel, "jvm_thread_peak_count") -> threads.getPeakThreadCount.asInstanceOf[Double]

    val runtime = ManagementFactory.getRuntimeMXBean
    out += Stat(NoLabel, "jvm_start_time") -> runtime.getStartTime.asInstanceOf[Double]
    out += Stat(NoLabel, "jvm_uptime") -> runtime.getUptime.asInstanceOf[Double]

    val os = ManagementFactory.getOperatingSystemMXBean
    out += Stat(NoLabel, "jvm_num_cpus") -> os.getAvailableProcessors.asInstanceOf[Double]

    // File descriptor counts exist only on the Unix form of the OS bean, so they are skipped
    // elsewhere.
    if (os.isInstanceOf[UnixOperatingSystemMXBean]) {
      val unix = os.asInstanceOf[UnixOperatingSystemMXBean]
      out += Stat(NoLabel, "jvm_fd_count") -> unix.getOpenFileDescriptorCount.asInstanceOf[Double]
      out += Stat(NoLabel, "jvm_fd_limit") -> unix.getMaxFileDescriptorCount.asInstanceOf[Double]
    }

    val compilation = ManagementFactory.getCompilationMXBean
    out += Stat(NoLabel, "jvm_compilation_time_msec") -> compilation.getTotalCompilationTime.asInstanceOf[Double]

    val classes = ManagementFactory.getClassLoadingMXBean
    out += Stat(NoLabel, "jvm_classes_total_loaded") -> classes.getTotalLoadedClassCount.asInstanceOf[Double]
    out += Stat(NoLabel, "jvm_classes_total_unloaded") -> classes.getUnloadedClassCount.asInstanceOf[Double]
    out += Stat(NoLabel, "jvm_classes_current_loaded") -> classes.getLoadedClassCount.asInstanceOf[Double]

    // These are running sums over all memory pools, written as jvm_post_gc_used and
    // jvm_current_mem_used after the loop.
    var postGCTotalUsage: Long = 0
    var currentTotalUsage: Long = 0
    for (pool <- ManagementFactory.getMemoryPoolMXBeans.asScala) {
      // Each non-word character becomes an underscore so the pool name fits in a stat name; for
      // example "PS Eden Space" gives jvm_current_mem_PS_Eden_Space_used.
      val name = pool.getName.regexSub("""[^\w]""".r) { m =>
        "_"
      }
      // getCollectionUsage can return null for pools that do not support it, so the Option skips
      // those pools instead of failing.
      Option(pool.getCollectionUsage).foreach({ usage =>
        out += Stat(NoLabel, s"jvm_post_gc_${name}_used") -> usage.getUsed.asInstanceOf[Double]
        postGCTotalUsage += usage.getUsed
        out += Stat(NoLabel, s"jvm_post_gc_${name}_max") -> usage.getMax.asInstanceOf[Double]
      })
      Option(pool.getUsage).foreach({ usage =>
        out += Stat(NoLabel, s"jvm_current_mem_${name}_used") -> usage.getUsed.asInstanceOf[Double]
        currentTotalUsage += usage.getUsed
        out += Stat(NoLabel, s"jvm_current_mem_${name}_max") -> usage.getMax.asInstanceOf[Double]
      })
    }
    out += Stat(NoLabel, "jvm_post_gc_used") -> postGCTotalUsage.asInstanceOf[Double]
    out += Stat(NoLabel, "jvm_current_mem_used") -> currentTotalUsage.asInstanceOf[Double]

    // Buffer pool stats are read reflectively, only when the JVM provides BufferPoolMXBean
    Try(ClassLoader.getSystemClassLoader.loadClass("java.lang.management.BufferPoolMXBean")) foreach { bufferPoolMXBean =>
      // The one-argument getPlatformMXBeans is static, hence the null receiver. Its list holds one
      // bean per buffer pool. Each getter is invoked reflectively because the bean type is known
      // here only as a Class.
      classOf[ManagementFactory].getMethods.find(m => m.getName == "getPlatformMXBeans" && m.getParameterTypes().length == 1) foreach { getPlatformMXBeans =>
        getPlatformMXBeans.invoke(null, bufferPoolMXBean).asInstanceOf[java.util.List[_]].asScala foreach { pool =>
          val name = bufferPoolMXBean.getMethod("getName").invoke(pool).asInstanceOf[String]

          val getCount = bufferPoolMXBean.getMethod("getCount")
          out += Stat(NoLabel, s"jvm_buffer_${name}_count") -> getCount.invoke(pool).asInstanceOf[Long].asInstanceOf[Double]

          val getMemoryUsed = bufferPoolMXBean.getMethod("getMemoryUsed")
          out += Stat(NoLabel, s"jvm_buffer_${name}_used") -> getMemoryUsed.invoke(pool).asInstanceOf[Long].asInstanceOf[Double]

          val getTotalCapacity = bufferPoolMXBean.getMethod("getTotalCapacity")
          out += Stat(NoLabel, s"jvm_buffer_${name}_max") -> getTotalCapacity.invoke(pool).asInstanceOf[Long].asInstanceOf[Double]
        }
      }
    }
  }

  /**
   * Adds each collector's cycle count and elapsed milliseconds as jvm_gc_<name>_cycles and
   * jvm_gc_<name>_msec, then adds the totals across collectors as jvm_gc_cycles and jvm_gc_msec.
   */
  def fillInJvmCounters(out: mutable.Map[Stat, Long]): Unit = {
    def add(name: String, value: Long) {
      out += Stat(NoLabel, s"jvm_gc_$name") -> value
    }

    var totalCycles: Long = 0
    var totalTime: Long = 0
    for (gc <- ManagementFactory.getGarbageCollectorMXBeans.asScala) {
      val name = gc.getName.regexSub("""[^\w]""".r) { m =>
        "_"
      }
      val collectionCount = gc.getCollectionCount
      add(name + "_cycles", collectionCount)
      val collectionTime = gc.getCollectionTime
      add(name + "_msec", collectionTime)
      // Only positive readings enter the totals, so a collector reporting -1 does not pull the sum
      // down; for example, counts of 5, -1 and 3 total 8.
      if (collectionCount > 0) {
        totalCycles += collectionCount
      }
      if (collectionTime > 0) {
        totalTime += gc.getCollectionTime
      }
    }

    add("cycles", totalCycles)
    add("msec", totalTime)
  }

  /**
   * Replaces any gauge already registered under the same Stat.
   */
  def addGauge(name: Stat, gauge: () => Double) {
    gaugeMap.put(name, gauge)
  }

  def clearGauge(name: Stat) {
    gaugeMap.remove(name)
  }

  /**
   * Gets or creates the counter. If two threads miss at once, putIfAbsent lets only one AtomicLong
   * in, and the second get returns that winner, so every caller increments the same counter.
   */
  def getCounter(name: Stat): AtomicLong = {
    var counter = counterMap.get(name)
    if (counter == null) {
      counterMap.putIfAbsent(name, new AtomicLong())
      counter = counterMap.get(name)
    }
    counter
  }

  /**
   * Follows the same get-or-create pattern as getCounter, for flushable timing counters.
   */
  def getFlushableCounter(name: Stat): RCTimingCounter = {
    var counter = flushableCounterMap.get(name)
    if (counter == null) {
      flushableCounterMap.putIfAbsent(name, new RCTimingCounter())
      counter = flushableCounterMap.get(name)
    }
    counter
  }

  /**
   * Follows the same get-or-create pattern; callers see the result only through the Metric type.
   */
  def getBlockingHistogramMetric(name: Stat): Metric = {
    var metric = blockingHistogramMetricMap.get(name)
    if (metric == null) {
      blockingHistogramMetricMap.putIfAbsent(name, new BlockingHistogramMetric())
      metric = blockingHistogramMetricMap.get(name)
    }
    metric
  }

  /**
   * Follows the same pattern, backed by the t-digest map.
   */
  def getTDigestMetric(name: Stat): Metric = {
    var metric = tDigestMetricMap.get(name)
    if (metric == null) {
      tDigestMetricMap.putIfAbsent(name, new TDigestMetric())
      metric = tDigestMetricMap.get(name)
    }
    metric
  }

  /**
   * Evaluates one gauge on demand. An unknown Stat yields None, and a callback that throws is
   * reported through error and also yields None instead of propagating.
   */
  def getGauge(name: Stat): Option[Double] = {
    val gauge = gaugeMap.get(name)
    if (gauge != null) {
      try {
        Some(gauge())
      } catch {
        case t: Throwable =>
          error(s"Gauge error: ${name.name}", t)
          None
      }
    } else {
      None
    }
  }

  /**
   * Builds a fresh map on every call. JVM counters go in first, so a registered counter with an
   * equal Stat overwrites them.
   */
  def getCounters: mutable.Map[Stat, Long] = {
    val counters = new mutable.HashMap[Stat, Long]()
    if (includeJvmStats) {
      fillInJvmCounters(counters)
    }
    counterMap.forEach({ (key, counter) =>
      counters += key -> counter.get
    })
    // Takes one timestamp for the whole pass, so every flushable counter is read against the same
    // instant.
    val now = System.nanoTime()
    flushableCounterMap.forEach({ (key, counter) =>
      counters += key -> counter.get(now)
    })
    counters
  }

  /**
   * Builds a fresh snapshot map from each Stat to its metric's histogram on every call.
   */
  def getHistogramMetrics: mutable.Map[Stat, Histogram] = {
    val metrics = new mutable.HashMap[Stat, Histogram]()
    blockingHistogramMetricMap.forEach({ (key, metric) =>
      metrics += key -> metric.histogram
    })
    metrics
  }

  /**
   * Unlike the other readers, this returns a live view of the concurrent map rather than a copy,
   * so changes on either side show through.
   */
  def getTDigestMetrics: mutable.Map[Stat, TDigestMetric] = {
    tDigestMetricMap.asScala
  }

  /**
   * As in getCounters, JVM gauges are filled first and registered gauges with an equal key replace
   * them. A gauge that throws is logged and left out, so one failing callback does not drop the
   * rest.
   */
  def getGauges: mutable.Map[Stat, Double] = {
    val gauges = new mutable.HashMap[Stat, Double]()
    if (includeJvmStats) {
      fillInJvmGauges(gauges)
    }
    gaugeMap.forEach({ (key, gauge) =>
      try {
        gauges += key -> gauge()
      } catch {
        case t: Throwable =>
          error(s"Gauge error: $key", t)
      }
    })
    gauges
  }

  def registerPrefix(prefix: String): Unit = {
    if (prefixesToClear.contains(prefix)) {
      synchronized {
        prefixesToClear -= prefix
      }
    }
  }
}
