package com.firebase.core
package namespace
package view

import com.firebase.util.data.{Query, RenderableSnapshot}
import com.firebase.util.collections.path.Path

/**
 * Sealed, so every listener kind lives in this file and matches on Listener are checked for
 * exhaustiveness.
 */
sealed trait Listener {
  def client: ListenerClient

  def onDataUpdate(path: Path, data: RenderableSnapshot) {
    client.onDataUpdate(path, data)
  }

  def onAuthRevoked() {
    client.onAuthRevoked()
  }

  def onListenRevoked(listenSpec: ListenSpec) {
    client.onListenRevoked(listenSpec)
  }
}

trait UnTaggedListener extends Listener

case class DefaultListener(client: ListenerClient) extends UnTaggedListener

case class SingleQueryListener(client: ListenerClient, tag: Int) extends Listener {
  override def onDataUpdate(path: Path, data: RenderableSnapshot) {
    // Updates carry the tag so the client can match them to the one query; revocations still use
    // the untagged default.
    client.onTaggedDataUpdate(path, data, tag)
  }
}

case class CompoundListener(client: ListenerClient) extends UnTaggedListener

/**
 * An untagged listener that stands in for a tagged listen on `failedQuery`. Data updates are passed on untagged,
 * but a revoked listen is reported to the client as the tagged listen of the failed query.
 */
case class FallbackListener(client:ListenerClient, path: Path, failedQuery: Query[_], tag: Int) extends UnTaggedListener {

  /*
   Report the revocation as a tagged listen on the failed query, so the client can decide how to clean up
   */
  override def onListenRevoked(listenSpec: ListenSpec): Unit = {
    // The incoming listenSpec is ignored; the revocation is always rebuilt from this listener's
    // own tag, path and failed query.
    client.onListenRevoked(TaggedListen(tag, SingleViewSpec(path, failedQuery)))
  }

  def failedIndex = failedQuery.index
}
