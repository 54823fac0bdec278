package com.firebase.server

import java.io.{InputStream, OutputStream}
import java.util.Properties

import com.fasterxml.jackson.core.{JsonFactory, JsonParser}
import com.fasterxml.jackson.databind.ObjectWriter
import com.firebase.core.stats.GlobalStats
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.encoding.json.JSONEncoder.Parsable
import com.firebase.util.logging.Logging
import io.netty.buffer.{ByteBuf, ByteBufAllocator, ByteBufInputStream, ByteBufOutputStream, Unpooled}
import io.netty.channel.MultithreadEventLoopGroup
import io.netty.channel.epoll.{Epoll, EpollEventLoopGroup, EpollServerSocketChannel}
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.ServerSocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.util.concurrent.DefaultThreadFactory
import io.netty.util.internal.logging.{InternalLoggerFactory, Slf4JLoggerFactory}
import io.netty.util.{CharsetUtil, ResourceLeakDetectorFactory}
import org.apache.commons.configuration.Configuration

/**
  * Package for various Netty-specific classes
  *
  */
package object networking extends Logging {

    case class NettyConfig(val enableLeakDetection: Boolean, val ioWorkerCount: Int)
    object NettyConfig {
        def fromConfiguration(configuration: Configuration): NettyConfig = {
            val enableResourceLeakDetection = configuration.getBoolean("netty.enableResourceLeakDetection", false)
            // This read has no default, so a missing key throws instead of yielding zero workers.
            val ioWorkerCount = configuration.getInt("netty.thread.pool.ioworkers")
            NettyConfig(enableResourceLeakDetection, ioWorkerCount)
        }
    }

    /**
     * These properties take effect only if set before Netty first reads them, so call this before
     * creating any buffer, channel or event loop.
     */
    def setupNetty(config: NettyConfig): Unit = {

        val props = System.getProperties

        props.setProperty("io.netty.noPreferDirect", "true")
        props.setProperty("io.netty.allocator.type", "unpooled")

        setupNettyResourceLeakDetection(config, props)

        InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE)
    }

    private def setupNettyResourceLeakDetection(config: NettyConfig, props: Properties): Unit = {
        val leakDetectionLevel =
            if (config.enableLeakDetection) {
                info("Running with resource leak detection")
                "simple"
            } else {
                "disabled"
            }

        // The callback factory is installed even when disabled; it then never reports, so the stat
        // stays unchanged.
        props.setProperty("io.netty.leakDetection.level", leakDetectionLevel)
        ResourceLeakDetectorFactory.setResourceLeakDetectorFactory(new CallbackLeakDetectorFactory(() => GlobalStats.recordByteBufferNonZeroRefCount()))
    }

    /**
      * Returns an EventLoopGroup for a cluster of threads
      *
      * @param count: Number of threads to make
      * @param name: Name of the threads
      * @return a Epoll EventLoopGroup if available, otherwise a Nio one
      */
    def eventLoopGroup(count: Int, name: String) : MultithreadEventLoopGroup = {
        val threadFactory = new DefaultThreadFactory(name)

        // serverChannelClass makes the same check, so the channel type always matches the group
        // type.
        if (Epoll.isAvailable) {
            new EpollEventLoopGroup(count, threadFactory)
        } else {
            new NioEventLoopGroup(count, threadFactory)
        }
    }

    /**
      * Sets up the worker pool for running Firebase code
      *
      * @return Worker pool for Firebase code
      */
    def setupFirebaseWorkerGroup(config: NettyConfig): MultithreadEventLoopGroup = {
        // A count of zero makes Netty fall back to its default thread count.
        eventLoopGroup(config.ioWorkerCount, "FirebaseWorkerPool")
    }

    /**
      * @return Returns a ServerChannel class using Epoll if available, otherwise using default nio
      */
    def serverChannelClass: Class[_ <: ServerSocketChannel] = {
        if (Epoll.isAvailable) {
            classOf[EpollServerSocketChannel]
        } else {
            classOf[NioServerSocketChannel]
        }
    }

    /**
      * Generates a constant, unreleasable ByteBuf to hold the given String
      *
      * @param s: String to hold
      * @return Unreleasable ByteBuf with s as its content
      */
    def constantBuffer(s: String): ByteBuf = {
        // Release calls on the result do nothing, so one shared copy can outlive every caller.
        Unpooled.unreleasableBuffer(Unpooled.copiedBuffer(s, CharsetUtil.UTF_8))
    }

    // Parsable

    implicit object BufferParsable extends Parsable[ByteBuf] {
        override def createParser(factory: JsonFactory, input: ByteBuf): JsonParser = {
            // The stream does not release the buffer, and parsing advances its reader index.
            factory.createParser(new ByteBufInputStream(input): InputStream)
        }
    }

    // Renderable

    class BufferRenderable(private[this] val alloc: ByteBufAllocator, private[this] val ssl: Boolean = false)
      extends JSONEncoder.Renderable[ByteBuf] {

        /**
         * Past this many components the composite buffer merges them into one by copying.
         */
        private[this] val MAX_COMPONENTS = 600

        /**
          * When not using SSL, render JSON into a CompositeByteBuf. Otherwise, render into a single
          * buffer from the allocator.
          */
        override def render(data: scala.Any, writer: ObjectWriter): ByteBuf = {
            // The caller owns the returned buffer and must release it.
            val buf = if (ssl) alloc.buffer() else alloc.compositeBuffer(MAX_COMPONENTS)
            writer.writeValue(new ByteBufOutputStream(buf): OutputStream, data)
            buf
        }

        override def stringToOutputFormat(s: String): ByteBuf = {
            val bytes = s.getBytes(CharsetUtil.UTF_8)
            // Sized in UTF-8 bytes, not characters: "é" needs a capacity of 2.
            val buf = alloc.heapBuffer(bytes.length)
            buf.writeBytes(bytes)
        }
    }

}
