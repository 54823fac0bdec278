/*
 * Buffers Graphite plaintext lines of the form "name value timestamp" and writes them to one host
 * over a pooled Netty channel, retrying failed sends by following a backoff strategy. report
 * appends a line to a 512-slot array and flushes first when the array is full. flush hands the
 * filled prefix to send and starts a fresh array without waiting for the result. send acquires a
 * channel, writes and flushes every buffer, and releases the channel. On failure it reschedules
 * itself after the strategy's next delay until the strategy yields none. The no-op implementation
 * discards all calls.
 */
package com.firebase.server.client

import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import javax.annotation.concurrent.NotThreadSafe

import com.firebase.core.util.QualifiedHostname
import com.firebase.server.router.{IdleStateDetectionHandler, NettyExecutionContext}
import com.firebase.server.util.NettyFutureAdapter
import com.firebase.util.backoffStrategy.BackoffStrategy
import com.firebase.util.time.UnixSeconds
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.{ByteBuf, Unpooled}
import io.netty.channel.pool.ChannelPoolHandler
import io.netty.channel.{Channel, EventLoopGroup}

import scala.concurrent.{ExecutionContext, Future}

/**
  * A Graphite client for reporting numeric values.
  */
trait GraphiteClient {
  def report(name: String, value: Double, timestamp: UnixSeconds): Unit

  def flush(): Unit

  def shutdown(): Unit
}

final class NoOpGraphiteClient extends GraphiteClient {
  override def report(name: String, value: Double, timestamp: UnixSeconds): Unit = ()

  override def flush(): Unit = ()

  override def shutdown(): Unit = ()
}

/**
 * The buffer and pos fields are mutated without synchronization, so report and flush must not run
 * concurrently.
 */
@NotThreadSafe
final class NettyGraphiteClient(
                                 private[this] val host: QualifiedHostname,
                                 private[this] val group: EventLoopGroup,
                                 private[this] val resolver: Resolver,
                                 private[this] val retryBackoffStrategy: BackoffStrategy) extends GraphiteClient {

  /**
   * Callbacks of the futures in send run on the same event loop group that drives the channels.
   */
  private implicit val context: ExecutionContext = NettyExecutionContext.eventLoopToExecutionContext(group)

  private val cb: Bootstrap = new Bootstrap().group(group).channel(resolver.channelClass)

  private val pipelineHandler: ChannelPoolHandler = new ChannelPoolHandler {

    override def channelReleased(ch: Channel): Unit = ()

    override def channelAcquired(ch: Channel): Unit = ()

    override def channelCreated(ch: Channel): Unit = {
      val pipeline = ch.pipeline()
      pipeline.addLast(IdleStateDetectionHandler.create())
    }
  }

  private val socketHolder = new SingleHostChannelPool(
    cb,
    pipelineHandler,
    retryBackoffStrategy,
    resolver,
    host,
    1)

  private var buffer: Array[ByteBuf] = new Array(512)

  private var pos: Int = 0

  override def report(name: String, value: Double, timestamp: UnixSeconds): Unit = {
    // When the array is full, flush sends all 512 queued lines and resets pos to 0 before the new
    // line is stored.
    if (pos >= buffer.length) {
      flush()
    }

    // Unreleasable so the same buffers can be written again when a send is retried.
    val bytes = Unpooled.unreleasableBuffer(graphiteStatBuffer(name, value, timestamp))
    buffer(pos) = bytes
    pos += 1
  }

  private def graphiteStatBuffer(name: String, value: Double, timestamp: UnixSeconds): ByteBuf =
    Unpooled.copiedBuffer(s"$name $value $timestamp\n", StandardCharsets.US_ASCII)

  def send(bufs: Seq[ByteBuf], retryBackoffStrategy: BackoffStrategy): Future[_] = {
    import com.firebase.server.util.ScheduledExecutorServiceExtensions

    socketHolder.acquire().flatMap { socket =>
      try {
        // duplicate gives each write its own reader index, so a retry rewrites each line in full.
        val writes = bufs.toList.map(b => NettyFutureAdapter(socket.write(b.duplicate())): Future[Void])
        socket.flush()
        Future.sequence(writes)
      } finally {
        socketHolder.release(socket)
      }
    } recoverWith {
      case e =>
        // Each retry carries the strategy returned by nextDelay, and None ends retrying with the
        // last error.
        retryBackoffStrategy.nextDelay match {
          case None =>
            Future.failed(e)
          case Some((delay, nextStrategy)) =>
            group.delayedFuture(delay) {
              send(bufs, nextStrategy)
            }
        }
    }
  }

  override def flush(): Unit = {
    // The view passed to send reads the old array lazily, so a new array is allocated rather than
    // the old one being cleared.
    send(buffer.view.take(pos), retryBackoffStrategy)
    buffer = new Array(512)
    pos = 0
  }

  override def shutdown(): Unit = {
    // Allows a 100 ms quiet period and a 500 ms timeout, and waits at most 1 second for
    // termination.
    group.shutdownGracefully(100, 500, TimeUnit.MILLISECONDS)
      .await(1, TimeUnit.SECONDS)
    ()
  }
}
