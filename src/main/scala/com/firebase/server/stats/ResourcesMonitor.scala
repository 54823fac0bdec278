package com.firebase.server.stats

import java.lang.management.ManagementFactory

import com.firebase.core.stats.{GlobalStats, StatsHelper}
import com.firebase.util.logging.OccasionalStacktraceLogger
import com.firebase.util.process.PeriodicBackgroundProcess
import com.firebase.util.stats.Stats
import com.twitter.util.Duration

/**
 * WARNING!!! Relies on JVM internals that might change.
 *
 * This class is a collection of ugly hacks to monitor a part of the resource usage of the server.
 * Utilizes data structures and methods outside of the standard library of java which might change.
 *
 */

object ResourcesMonitor {
  /**
   * Reflective lookup of a non-public Thread method; it runs once, when the object is first used,
   * and a failure here aborts that initialisation.
   */
  private[this] val getThreadsMethod = classOf[Thread].getDeclaredMethod("getThreads")
  getThreadsMethod.setAccessible(true)

  def allThreads() : Array[Thread] = {
    getThreadsMethod.invoke(null).asInstanceOf[Array[Thread]]
  }

  final val STUCK_INTERVAL = 20
  final val HEAP_SIZE_THRESHOLD = 90

  final val THREAD_POOLS = List("NamespaceSystem", "FirebaseWorkerPool", "MetadataServiceWorkers")

  def prettyPrintStack(thread : Thread) : String = {
    // Each frame goes on its own tab-indented line so the trace starts below the log message.
    thread.getStackTrace.foldLeft(new StringBuilder())((accum, current) => accum.append('\n').append('\t').append(current.toString)).toString()
  }

  case class ThreadTaskAppearances(namespace: String, appearances: Int)

}

class ResourcesMonitor(period : Duration) extends PeriodicBackgroundProcess("ResourceMonitor", period) {
  import ResourcesMonitor._

  val stuckThreads = new collection.mutable.HashMap[String, ThreadTaskAppearances]()
  val previousValues = new collection.mutable.HashMap[String, Long]()
  var previousTotal : Long = 0L
  import scala.concurrent.duration._
  val stackTraceLogger = new OccasionalStacktraceLogger(30.seconds)

  override def periodic(): Unit = {
    checkThreads()
    checkHeap()
  }

  def checkHeap() : Unit = {
    val mem = ManagementFactory.getMemoryMXBean
    val heap = mem.getHeapMemoryUsage
    // Example: 900 MB used of a 1000 MB max gives 90.0, which meets the threshold.
    val percentageUsed = (heap.getUsed * 100.0) / heap.getMax
    if (percentageUsed >= HEAP_SIZE_THRESHOLD) {
      val msg = s"[HEAP-USAGE] over threshold at ${percentageUsed}% usage."
      stackTraceLogger.dumpStackIfEnoughTimePassed(msg)
    }
  }

  def checkThreads() : Unit = {
    val threads = ResourcesMonitor.allThreads()
    // Counts are in KiB. The zip pairs them with threads by position, so both sequences must keep
    // the same order.
    val allocations = StatsHelper.allocatedBytesForThreads(threads.map(_.getId)).iterator.map(_ / 1024)
    var totalAllocations = 0L
    for {
      (jThread, allocs) <- threads.iterator zip allocations
    } {
      totalAllocations += allocs
      val threadSplit = jThread.getName.split(":")
      val threadName = threadSplit(0)

      // Keyed by thread id, so each live thread keeps its own entry whatever its name.
      val threadKey = jThread.getId.toString
      val previous = previousValues.getOrElse(threadKey, 0L)

      THREAD_POOLS.filter(threadName.startsWith).foreach(threadPool => {
        // Logs growth since the previous tick: 500 then 800 KiB logs 300.
        GlobalStats.logAllocationsForThreadPool(threadPool, allocs - previous)
      })

      previousValues(threadKey) = allocs

      checkIfThreadStuck(threadSplit, threadName, jThread)
    }
    GlobalStats.logTotalAllocations(Stats.delta(previousTotal, totalAllocations))
    previousTotal = totalAllocations
  }

  def checkIfThreadStuck(threadSplit: Array[String], threadName: String, thread: Thread): Unit = {
    // Threads in the NamespaceSystem pool are named following this convention
    // NamespaceSystem$<namespace>$<handlerName>$<taskID>:<handlerName>$<taskID>
    // We want to ignore the first half and only look at the second part.
    val nsAndTaskId = if (threadSplit.length > 1) threadSplit(1) else ""
    if (threadName.startsWith("NamespaceSystem")) {
      // The count grows on each tick the same task suffix is seen and restarts at 1 when it
      // changes. An empty suffix leaves the count unchanged.
      var stats = stuckThreads.getOrElse(threadName, new ThreadTaskAppearances(nsAndTaskId, 0))
      if (nsAndTaskId.nonEmpty && nsAndTaskId.equals(stats.namespace)) {
        stats = stats.copy(appearances = stats.appearances + 1)
      } else if (nsAndTaskId.nonEmpty) {
        stats = ThreadTaskAppearances(nsAndTaskId, appearances = 1)
      }
      // A warning needs 21 matching ticks in a row. The count then resets to 0 so the warning
      // repeats only after another run of that length.
      if (stats.appearances > STUCK_INTERVAL) {
        val trace = prettyPrintStack(thread)
        val ns = nsAndTaskId.split("\\$")(0)
        warn(s"[THREAD-USAGE]: ns '$ns' has been thread $threadName for a long time: $trace")
        stats = ThreadTaskAppearances(nsAndTaskId, appearances = 0)
      }
      stuckThreads(threadName) = stats
    }
  }
}
