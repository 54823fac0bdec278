package com.firebase.util.misc

import java.util.concurrent.ConcurrentHashMap

import scala.concurrent.duration.FiniteDuration
import scala.language.implicitConversions

/**
 * Rate-limits actions such as log lines: an action runs only if no action with the same key ran
 * within the given frequency. Calls with an empty or no key are keyed by their call site.
 */
trait CooldownTracker {
  private[this] val lastRuns = new ConcurrentHashMap[String, java.lang.Long]()

  def doOncePer(frequency: FiniteDuration, f: => Unit, key: String = ""): Unit = {
    val k = if (key.isEmpty) CooldownTracker.callSite() else key
    val now = System.nanoTime()
    val last = lastRuns.get(k)
    // Only the caller that wins the update runs f, so concurrent callers never run it twice.
    val due =
      if (last == null) lastRuns.putIfAbsent(k, now) == null
      else now - last >= frequency.toNanos && lastRuns.replace(k, last, now)
    if (due) f
  }

  def doOncePer(frequency: FiniteDuration)(f: => Unit)(implicit key: CooldownTracker.Key): Unit =
    doOncePer(frequency, f, key.value)
}

object CooldownTracker {

  /**
   * The first stack frame outside doOncePer, e.g. "com.x.Foo.bar(Foo.scala:12)".
   */
  private def callSite(): String =
    StackWalker.getInstance().walk[String](_.dropWhile { frame =>
      frame.getClassName.startsWith(classOf[CooldownTracker].getName) || frame.getMethodName.startsWith("doOncePer")
    }.findFirst().get().toString)

  /**
   * Key of the curried doOncePer: a String given for it converts, and leaving it out gives the
   * empty key, so the call site is used.
   */
  case class Key(value: String)

  object Key {
    implicit val empty: Key = Key("")

    implicit def fromString(value: String): Key = Key(value)
  }
}
