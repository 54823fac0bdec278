/*
 * Declares the callbacks through which view code pushes snapshots, revocations and reset targets
 * to a connected client.
 */
package com.firebase.core.namespace.view

import com.firebase.core.namespace.ListenSpec
import com.firebase.core.util.{QualifiedHostname, ClientInfo}
import com.firebase.util.collections.path.Path
import com.firebase.util.data.RenderableSnapshot

trait ListenerClient {
  def clientInfo: ClientInfo

  def onDataUpdate(path: Path, data: RenderableSnapshot)

  /**
   * Same as onDataUpdate but also carries an integer tag.
   */
  def onTaggedDataUpdate(path: Path, data: RenderableSnapshot, tag: Int)

  /**
   * Revokes one listen spec, while onAuthRevoked takes no arguments.
   */
  def onListenRevoked(listenSpec: ListenSpec)

  def onAuthRevoked()

  def onReset(resetTarget: QualifiedHostname)
}
