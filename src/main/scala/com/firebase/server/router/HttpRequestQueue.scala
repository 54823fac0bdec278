/*
 * Runs the pipelined HTTP requests of one channel one at a time. Incoming pairs wait in a queue,
 * at most one pair is current, and the next pair starts only after endResponse clears the current
 * one. Every entry point asserts that it runs on the channel's event loop, and the queue itself is
 * changed only under requestLock. If a response is not keep-alive, or has no future, the waiting
 * requests are aborted.
 */
package com.firebase.server.router

import com.firebase.server.router.decoder.DecodedRequest
import com.firebase.util.misc.ContentionDetectingReentrantLock
import io.netty.channel.ChannelFutureListener.CLOSE
import io.netty.channel.{ChannelFuture, ChannelHandlerContext}

import java.util.concurrent.atomic.AtomicReference
import scala.collection.mutable

/**
 * Ties a decoded request to the handler that serves it. Each method simply delegates to that
 * handler.
 */
case class RequestPair[T <: DecodedRequest](req: T, handler: PipelinedChannelHandler[T]) {
  def releasable: Boolean = {
    handler.releasable
  }

  def startRequest(writer: RequestQueueWriter) {
    handler.handleMessage(req, writer)
  }

  def forceWrite() {
    handler.forceWrite(req)
  }
}

class HttpRequestQueue(val ctx: ChannelHandlerContext) {
  private[this] val requests: mutable.Queue[RequestPair[_ <: DecodedRequest]] = mutable.Queue.empty[RequestPair[_ <: DecodedRequest]]
  private[this] val requestLock = ContentionDetectingReentrantLock.threadLogging("HttpRequestQueue")

  /**
   * Holds null when the queue is idle. It is set only when a pair is dequeued in startNextRequest
   * and cleared only in endResponse.
   */
  private[this] val current = new AtomicReference[RequestPair[_ <: DecodedRequest]](null)

  def requireEventLoop(): Unit = { assert(ctx.executor.inEventLoop) }

  /**
   * If another request is current, the new pair simply waits in the queue.
   */
  def handleRequest(ctx: ChannelHandlerContext, pair: RequestPair[_ <: DecodedRequest]) {
    requireEventLoop()

    requestLock {
      requests += pair
    }
    startNextRequest()
  }

  private[router] def endResponse(maybeFuture: Option[ChannelFuture]) {
    requireEventLoop()

    // Clearing current first is what lets startNextRequest dequeue the next pair.
    val pair = current.getAndSet(null)

    val req = pair.req
    req.request.release()

    maybeFuture match {
      // Keep-alive with a future moves straight on to the next request. Without keep-alive, the
      // channel closes once the write completes. With no future, the queue is aborted without
      // closing here.
      case Some(future) if req.keepAlive => startNextRequest()
      case Some(future) =>
        future.addListener(CLOSE)
        abortRemainingRequests()
      case None =>
        abortRemainingRequests()
    }
  }

  /**
   * Returns true if the next non-releasable request is the last request in the queue,
   * or if there is no non-releasable request.
   */
  private[this] def canFlush: Boolean = {
    // With releasable flags [true, false], i is 1, which equals size-1, so the result is true.
    // With [false, true], i is 0 against 1, so false. With no non-releasable entry, i is -1, so
    // true.
    val i = requests.indexWhere(!_.releasable)
    i == -1 || i == requests.size - 1
  }

  private[this] def startNextRequest() {
    requireEventLoop()

    // The next action is chosen under the lock and run after releasing it.
    val action: () => Unit = requestLock {
      val currentPair = current.get()
      val moreRequests = requests.nonEmpty
      // When idle, the head of the queue starts. When busy, current's write is forced only if more
      // requests wait, current is releasable and canFlush holds.
      if (currentPair == null) {
        if (moreRequests) {
          val pair = requests.dequeue()
          current.set(pair)
          () => pair.startRequest(new RequestQueueWriter(this))
        } else {
          () => ()
        }
      } else if (moreRequests && currentPair.releasable && canFlush) {
        () => currentPair.forceWrite()
      } else {
        () => ()
      }
    }
    action()
  }

  /**
   * Only waiting requests are aborted, each through its own handler with its buffer released. The
   * current request is left alone.
   */
  private[router] def abortRemainingRequests() {
    requireEventLoop()

    requestLock {
      requests.map {
        case RequestPair(req, handler) =>
          handler.abort(req)
          req.request.release()
      }
      requests.clear()
    }
  }
}
