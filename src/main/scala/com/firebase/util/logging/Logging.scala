package com.firebase.util.logging

import org.slf4j.{Logger, LoggerFactory}

import scala.language.implicitConversions

/**
 * Mixes in level methods that write to an SLF4J logger named after the class.
 * Messages are by-name, so they are built only when their level is enabled.
 */
trait Logging {
  @transient protected lazy val logger: Logger = LoggerFactory.getLogger(getClass.getName.stripSuffix("$"))

  /**
   * Lets a message also be given as a function, e.g. error(() => s"..."); it is still called only
   * when its level is enabled.
   */
  protected implicit def deferredMessage(msg: () => String): String = msg()

  def trace(msg: => String): Unit = if (logger.isTraceEnabled) logger.trace(msg)
  def trace(msg: => String, t: Throwable): Unit = if (logger.isTraceEnabled) logger.trace(msg, t)
  def debug(msg: => String): Unit = if (logger.isDebugEnabled) logger.debug(msg)
  def debug(msg: => String, t: Throwable): Unit = if (logger.isDebugEnabled) logger.debug(msg, t)
  def info(msg: => String): Unit = if (logger.isInfoEnabled) logger.info(msg)
  def info(msg: => String, t: Throwable): Unit = if (logger.isInfoEnabled) logger.info(msg, t)
  def warn(msg: => String): Unit = if (logger.isWarnEnabled) logger.warn(msg)
  def warn(msg: => String, t: Throwable): Unit = if (logger.isWarnEnabled) logger.warn(msg, t)
  def error(msg: => String): Unit = if (logger.isErrorEnabled) logger.error(msg)
  def error(msg: => String, t: Throwable): Unit = if (logger.isErrorEnabled) logger.error(msg, t)

  /**
   * Runs f with name appended to the current thread's name, so lines logged meanwhile show what
   * the thread works for; the old name is restored afterwards.
   */
  def withRenamedThread[T](name: String)(f: => T): T = withRenamedThread(name, "")(f)

  /** As above, with suffix appended after name when it is not empty. */
  def withRenamedThread[T](name: String, suffix: String)(f: => T): T = {
    val thread = Thread.currentThread()
    val oldName = thread.getName
    thread.setName(if (suffix.isEmpty) s"$oldName-$name" else s"$oldName-$name-$suffix")
    try f finally thread.setName(oldName)
  }

  /** Wraps a message handler so every message it handles runs with the renamed thread. */
  def withRenamedThread(name: String, suffix: String, handler: PartialFunction[Any, Unit]): PartialFunction[Any, Unit] =
    new PartialFunction[Any, Unit] {
      override def isDefinedAt(msg: Any): Boolean = handler.isDefinedAt(msg)
      override def apply(msg: Any): Unit = withRenamedThread(name, suffix)(handler(msg))
    }
}
