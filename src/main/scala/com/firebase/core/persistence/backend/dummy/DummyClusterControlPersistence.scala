/*
 * Stores server statuses and cluster-control actions in memory. Writes go to a map holding the
 * latest status per server name and to an append-only history. Queries filter these by state, host
 * or timestamp.
 */
package com.firebase.core.persistence.backend.dummy

import java.time.Instant

import com.firebase.core.persistence.{ClusterControlAction, ServerState, ServerStatus}
import com.firebase.core.util.Hostname

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.{Success, Try}

class DummyClusterControlPersistence {
  private val curStatus: mutable.SortedMap[String, ServerStatus] = mutable.SortedMap()
  private val histStatus: ListBuffer[ServerStatus] = ListBuffer()
  private val actions: ListBuffer[ClusterControlAction] = ListBuffer()

  def queryServers(state: ServerState): Try[Set[ServerStatus]] = Success(curStatus.toSet.filter(_._2.state == state).map(_._2))

  def writeServerStatus(statuses: Seq[ServerStatus]): Try[Unit] = {
    // A later status for the same name replaces the current one. For example, writing host a as X
    // and then as Y leaves only Y current, while the history keeps both.
    curStatus ++= statuses.map(status => status.server.name -> status)
    histStatus ++= statuses
    Success[Unit](Unit)
  }

  def queryServerHistory(server: Hostname): Try[Seq[ServerStatus]] = Success(histStatus.filter(s => s.server == server))

  def writeAction(action: ClusterControlAction): Try[Unit] = {
    actions.append(action)
    Success[Unit](Unit)
  }

  /**
   * isAfter is strict, so an action stamped exactly at since is excluded.
   */
  def queryActions(since: Instant): Try[Seq[ClusterControlAction]] = Success(actions.filter(_.timestamp.isAfter(since)))
}
