/*
 * Provides in-memory routing. DummyRoutingReader serves itself as the config and sends every
 * namespace to one host. DummyRoutingPersistence keeps the current config and a version-keyed
 * history of every accepted config, which readAt and querySince search. Writes are checked with
 * RoutingReadWriter.isValidTransition under the object's lock.
 */
package com.firebase.core.persistence.backend.dummy

import java.util

import com.firebase.core.persistence._
import com.firebase.core.util.Hostname
import scala.collection.JavaConverters._
import scala.util._

case class DummyRoutingReader(thisHost: Hostname)
    extends RoutingReader
    with IRoutingConfig {
  def read(): Try[IRoutingConfig] = Success(this)
  override def getOwner(ns: String): Hostname = thisHost
  override def version: Int = 1
}

case class DummyRoutingPersistence(var currentConfig: Option[RoutingConfig] =
                                     None)
    extends RoutingReadWriter {

  /**
   * Keys are config versions, yet readAt and querySince compare their timestamp arguments against
   * these keys.
   */
  private val histories = new util.TreeMap[Long, RoutingConfig]()

  currentConfig.foreach { c =>
    histories.put(c.version, c)
  }

  def readAt(timestampMs: Long): Try[RoutingConfig] = {
    // floorEntry picks the greatest key not above the argument: with versions 3 and 7, 5 gives
    // version 3 and 2 gives null, hence the failure.
    synchronized { histories.floorEntry(timestampMs) } match {
      case null =>
        Failure(MissingRoutingConfigException)
      case entry =>
        Success(entry.getValue)
    }
  }

  override def readCurrent(): Try[RoutingConfig] = {
    currentConfig match {
      case Some(config) =>
        Success(config)
      case None =>
        Failure(MissingRoutingConfigException)
    }
  }

  def write(newConfig: RoutingConfig): Try[Option[RoutingConfig]] =
    synchronized {
      currentConfig match {
        case Some(config)
            // With no current config the first write is accepted without a transition check.
            if !RoutingReadWriter.isValidTransition(config, newConfig) =>
          return Failure(
            new IllegalStateException(
              s"Attempted illegal cluster transition from ${currentConfig} to $newConfig"))
        case _ =>
      }

      val prev = currentConfig
      currentConfig = Some(newConfig)
      histories.put(newConfig.version, newConfig)
      scala.util.Success(prev)
    }

  def querySince(
      sinceTimestampMs: Long): Try[Seq[RoutingConfig]] = {
    // tailMap includes a key equal to the argument, and the list is copied while the lock is held.
    Success(synchronized { histories.tailMap(sinceTimestampMs).values().asScala.toList })
  }

  /**
   * Only the current config is reset; the history stays, so readAt still finds old configs and the
   * next write skips the transition check.
   */
  def clear(): Unit = currentConfig = None

}
