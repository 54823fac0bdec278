/*
 * Runs a Netty FixedChannelPool for one host. Each new connection resolves the host. Failed
 * connects are retried on an event loop following a BackoffStrategy. The promise returned for a
 * connection reports the channel that finally connected.
 */
package com.firebase.server.client

import java.lang.reflect.Field
import java.net.SocketAddress

import com.firebase.core.util.QualifiedHostname
import com.firebase.server.util.ScheduledExecutorServiceExtensions
import com.firebase.util.backoffStrategy.BackoffStrategy
import io.netty.bootstrap.Bootstrap
import io.netty.channel.pool.{ChannelHealthChecker, ChannelPoolHandler, FixedChannelPool}
import io.netty.channel._
import io.netty.util.concurrent.{EventExecutor, Future => NettyFuture}

import scala.concurrent.duration._
import scala.concurrent.{Future, Promise}

/**
 * The FixedChannelPool arguments set an ACTIVE health check, failure on acquire timeout, at most
 * 10000 pending acquires, a health check on release and reuse of the most recently used channel.
 */
final class SingleHostChannelPool(bootstrap            : Bootstrap,
                            channelPoolHandler   : ChannelPoolHandler,
                            retryBackoffStrategy : BackoffStrategy,
                            resolver             : Resolver,
                            host                 : QualifiedHostname,
                            maxConnections       : Int,
                            acquireTimeout       : Duration = 1.minute) extends FixedChannelPool(
  bootstrap,
  channelPoolHandler,
  ChannelHealthChecker.ACTIVE,
  FixedChannelPool.AcquireTimeoutAction.FAIL,
  acquireTimeout.toMillis,
  maxConnections,
  10000,
  true,
  true
) {

  // Reads the pool's private acquired-channel counter via reflection, on its event loop
  def numAcquiredChannels(): Future[Int] = {
    val eventLoop = bootstrap.group().next()

    def hackAcquiredChannelCount(): Int = {
      // Because this class is final, getSuperclass is FixedChannelPool. getDeclaredField throws if
      // that private field is not present.
      val fs: Field = this.getClass.getSuperclass.getDeclaredField("acquiredChannelCount")
      fs.setAccessible(true)
      fs.getInt(this)
    }

    // On the chosen event loop the counter is read at once. Otherwise the read is queued there and
    // its value is delivered through a promise.
    if (eventLoop.inEventLoop) {
      Future.successful(hackAcquiredChannelCount())
    } else {
      val p = Promise[Int]()
      eventLoop.execute(() => p.success(hackAcquiredChannelCount()))
      p.future
    }
  }

  override def connectChannel(bs: Bootstrap): ChannelFuture = {
    // Resolving on every new connection means each channel uses the address current at that
    // moment.
    val address = resolver.resolve(host).get

    connect(bs, address)
  }

  private def connect(bs: Bootstrap, address: SocketAddress): ChannelFuture = {
    val eventExecutor = bs.group().next()
    val firstAttempt = bs.connect(address)
    // Until a connect succeeds, the promise's channel() returns null.
    val p = new DelayedChannelPromise(firstAttempt.channel(), eventExecutor)

    def doConnect(channelPromise: ChannelFuture, currentReconnectStrategy: BackoffStrategy): Unit = {
      channelPromise addListener { future: NettyFuture[_ >: Void] =>
        if (future.isSuccess) {
          p.setSuccess(channelPromise.channel())
        } else {
          // Each failure takes the next delay and the strategy after it. For example, a strategy
          // with two delays allows three attempts before the promise fails with the last cause.
          currentReconnectStrategy.nextDelay match {
            case Some((delay, nextStrategy)) =>
              // Each retry is a new connect to the same resolved address, scheduled on the
              // promise's executor.
              eventExecutor.schedule(delay)(doConnect(bs.connect(address), nextStrategy))
            case None =>
              // Last connection attempt failed and we've exhausted our backoff strategy.
              p.setFailure(future.cause())
          }
        }
      }
    }

    doConnect(firstAttempt, retryBackoffStrategy)
    p
  }

  // Same as DefaultChannelPromise but with a modifiable channel. Netty rejects a null channel, so the
  // first attempt's channel is passed to it; channel() still answers with the connected one.
  final class DelayedChannelPromise(firstAttempt: Channel, executor: EventExecutor) extends DefaultChannelPromise(firstAttempt, executor) {
    private var _channel: Channel = _

    override def channel(): Channel = _channel

    def setSuccess(channel: Channel): Unit = {
      _channel = channel
      super.setSuccess(null.asInstanceOf[Void])
    }
  }

}
