/*
 * Stores a namespace name as a channel attribute so that later handlers can run code on a thread
 * renamed after it. The setters write the attribute, and withRenamedThread reads it back, running
 * the block unchanged when no name was set.
 */
package com.firebase.server.router

import com.firebase.core.metadata.NamespaceId
import com.firebase.util.logging.Logging
import io.netty.channel.{Channel, ChannelHandlerContext}
import io.netty.util.AttributeKey

object NettyLogging extends NettyLogging {
  val FIREBASE_NAMESPACE: AttributeKey[String] = AttributeKey.valueOf("FIREBASE_NAMESPACE")
}

trait NettyLogging extends Logging {
  import NettyLogging.FIREBASE_NAMESPACE

  def setNamespaceForLogging(ns: String, ctx: ChannelHandlerContext): Unit = {
    ctx.channel().attr[String](FIREBASE_NAMESPACE).set(ns)
  }

  def setNamespaceForLogging(ns: String, ch: Channel): Unit = {
    ch.attr[String](FIREBASE_NAMESPACE).set(ns)
  }

  def setNamespaceForLogging(ns: NamespaceId, ch: Channel): Unit = {
    // A NamespaceId is stored by its logName, so every setter leaves a plain String under the same
    // key.
    ch.attr[String](FIREBASE_NAMESPACE).set(ns.logName)
  }

  private def namespace(ctx: ChannelHandlerContext): Option[String] = {
    // The attribute get returns null before any setter runs, which Option turns into None.
    Option(ctx.channel().attr[String](FIREBASE_NAMESPACE).get())
  }

  def withRenamedThread[T](ctx: ChannelHandlerContext)(f: => T): T = {
    namespace(ctx) match {
      case Some(ns) => withRenamedThread(ns)(f)
      case None => f
    }
  }

}
