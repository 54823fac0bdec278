/*
 * Boots the database emulator. It reads the host, the port and an optional Functions emulator
 * address from the command line. It configures Netty and builds a host identity that sends every
 * namespace to the bound host and port. It joins in-memory persistence, a stub role service and an
 * optional trigger publisher into a namespace actor system. It then binds a Netty server and
 * blocks until that server's channel closes. Any exception during startup is logged and ends the
 * process with status 1, and a JVM shutdown hook stops the namespace system with a five-minute
 * timeout.
 */
package com.firebase.server.forge

import java.util.concurrent.{ThreadPoolExecutor, TimeoutException}

import ch.qos.logback.classic.{Level, LoggerContext}
import com.firebase.core.metadata.NamespaceMetadataDefaults
import com.firebase.core.namespace.annealing.NoopAnnealingSystem
import com.firebase.core.namespace.cluster.{NamespaceOwnership, VNodeBinding, fromStr => vnodeFromString}
import com.firebase.core.namespace.rules.tracker.LiveRuleTrackerFactory
import com.firebase.core.namespace.{FirebaseActorSystem, NamespaceActorSystem, NamespaceSystem, Terminator}
import com.firebase.core.persistence.backend.dummy.{DummyConfig, EmulatorMetadataPersistence}
import com.firebase.core.persistence.{ClusterPersistenceLayer, MetadataPersistenceLayer, PersistenceBackend, PersistenceConfig}
import com.firebase.core.security._
import com.firebase.core.stats.GlobalStats
import com.firebase.core.triggers.{HearthConfig, PerNamespaceTriggerQueue}
import com.firebase.core.util.{DomainInfo, DomainParts, HostInfo, Hostname, QualifiedHostname}
import com.firebase.server.client.{DnsResolver, GCFEmulatorPublisher, GCFPublisher, NettyHttpBesieger, Resolver}
import com.firebase.server.networking
import com.firebase.server.realtime.RealtimeClientManager
import com.firebase.server.rest.{NettyProxyConfig, ProxyProvider}
import com.firebase.server.router.{ServerChannelHandlers, ServerChannelInitializer}
import com.firebase.util.backoffStrategy.FibonacciBackoffStrategy
import com.firebase.util.logging.Logging
import com.firebase.util.misc.FeatureFlags
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.epoll.Epoll
import io.netty.channel.socket.ServerSocketChannel
import io.netty.channel.{AdaptiveRecvByteBufAllocator, ChannelOption, MultithreadEventLoopGroup}
import io.netty.util.internal.PlatformDependent
import org.slf4j.LoggerFactory
import scopt.OptionParser

import scala.concurrent.Future
import scala.concurrent.duration._
import scala.language.postfixOps

/**
  * Replace the Firebase RTDB servers when running in the emulator.
  */
object App extends Logging
{
	private final val VERSION = "v4.7.1"

	type ServerChannelClass = Class[_ <: ServerSocketChannel]

	final val FAKE_SENTINEL_NAMESPACE = "fake-server"

	/**
	 * Shared by both shutdown hooks as the upper bound on how long a graceful stop may take.
	 */
	private val SHUTDOWN_TIMEOUT: FiniteDuration = 5 minutes

	def main(args: Array[String]): Unit =
	{
		// Set all loggers to the INFO log level
		LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
			.getLoggerList
			.forEach((logger) => logger.setLevel(Level.INFO))

		// Every startup failure (a bad argument, a failed assert or a persistence load error)
		// lands in the catch below and exits with status 1.
		try
		{
			val (host: String, port: Int, functionsEmulatorHost, functionsEmulatorPort) =
				// scopt prints its own message for an unknown or malformed flag and returns None,
				// which becomes the exception below.
				CliOptions.parse(args, CliOptions()) match
				{
					case Some(CliOptions(host, port, functionsEmulatorHost, functionsEmulatorPort)) =>
						(host, port, functionsEmulatorHost, functionsEmulatorPort)
					case None =>
						throw new IllegalArgumentException("could not parse arguments")
				}
			// The Functions host and port must be given together or not at all; for example,
			// passing only --functions_emulator_host throws here.
			if (functionsEmulatorHost.isDefined != functionsEmulatorPort.isDefined)
			{
				throw new IllegalArgumentException("Must specify host and port for a functions emulator.")
			}


			// networking setup
			val nettyConfig = networking.NettyConfig(enableLeakDetection = false, ioWorkerCount = 4)

			// Keep Netty from using sun.misc.Unsafe.
			System.setProperty("io.netty.noUnsafe", "true")

			// The noUnsafe property is set just before this call, so it is in place when Netty is
			// set up and when the two asserts below query it.
			networking.setupNetty(nettyConfig)
			// A failed assert throws AssertionError, which the outer catch turns into exit status
			// 1.
			assert(!Epoll.isAvailable, "Epoll should not be available!")
			assert(!PlatformDependent.directBufferPreferred, "Firebase requires heap byte buffers to be preferred")

			// Override to use base domain as hostname
			val domainInfo = {
				// qualify ignores the subdomain, so every namespace maps to the bound address;
				// with the defaults, a namespace "foo" qualifies to localhost:9000 rather than a
				// per-namespace host.
				val domain = DomainParts(host, Some(port))
				new DomainInfo(domain, domain) {
					override def qualify(subdomain: Hostname): QualifiedHostname =
						QualifiedHostname(host, Some(port))
				}
			}

			val hostInfo = HostInfo(Hostname(host), "dev", domainInfo)

			val functionsDomainInfo = functionsEmulatorHost.map { host =>
				val domain = DomainParts(host, functionsEmulatorPort)
				new DomainInfo(domain, domain) {
					override def qualify(sub: Hostname): QualifiedHostname =
						QualifiedHostname(domain.suffix, functionsEmulatorPort)
				}
			}

			// This is Some only when a Functions host was given, since functionsDomainInfo is
			// defined in exactly that case; the check above ensures the port is present too.
			val functionsHostInfo: Option[HostInfo] = for {
				host <- functionsEmulatorHost
				info <- functionsDomainInfo
			} yield HostInfo(Hostname(host), "dev", info)

			val firebaseWorkerGroup = networking.setupFirebaseWorkerGroup(nettyConfig)

			// create services
			FeatureFlags.fromMap(Map(
				"features.enforceBillingQuota" -> "false",
				"features.disableTriggers" -> "true",
				"features.disableDomainCheck" -> "true"
			))

			val persistenceConfig = new TestingPersistenceConfig(hostInfo.thisHost)
			val clusterPersistence = persistenceConfig.clusterPersistence
			// Ownership is read from the dummy cluster persistence, which holds one vnode bound to
			// this host; with vnodeHashBits of 0 this host owns every namespace.
			val namespaceOwnership = NamespaceOwnership.loadFromPersistenceLayerOrThrow(clusterPersistence, persistenceConfig.vnodeHashBits, hostInfo)

			val proxyProvider = createProxyProvider(hostInfo)
			val crmClient = createCrmClient(firebaseWorkerGroup)
			val stsClient = new StaticStsClient(Set.empty)

			val hearthConfig = new HearthConfig("none", "none", "none", enabled = false, None, "0000")
			val nsSystem = setupNamespaceSystem(stsClient, crmClient, persistenceConfig, hearthConfig, hostInfo, functionsHostInfo, namespaceOwnership)

			val clientManager = new RealtimeClientManager(nsSystem)

			// The handlers get no forge suffixes, no overload limit on pending tasks and only the
			// bound host as a valid hostname.
			val handlers = new FakeServerChannelHandlers(
				nsSystem,
				clientManager,
				proxyProvider,
				crmClient,
				Set.empty,
				new StaticStsClient(Set.empty),
				None,
				validHostnames = Set(host))
			// This call blocks the main thread until the server channel closes.
			runFirebase(QualifiedHostname(host, Some(port)), handlers, hostInfo, firebaseWorkerGroup, networking.serverChannelClass)
		}
		catch
		{
			case t: Throwable =>
				error("Error initializing Firebase", t)
				System.exit(1)
		}
	}

	private[this] def createProxyProvider(hostInfo: HostInfo): ProxyProvider =
	{
		// DNS lookups made through the proxy are timed into GlobalStats.timeProxyDNSResolution.
		val resolver = new DnsResolver(GlobalStats.timeProxyDNSResolution)
		new NettyProxyConfig(resolver, hostInfo, NoopAnnealingSystem)
	}

	/**
	  * Creates a NamespaceSystem instance which knows how to perform internal operations for
	  * a namespace.
	  */
	private def setupNamespaceSystem(
		stsClient: SecureTokenServiceClient,
		crmClient: CloudResourceManagerClient,
		persistenceConfig: PersistenceConfig,
		hearthConfig: HearthConfig,
		hostInfo: HostInfo,
		functionsHostInfo: Option[HostInfo],
		namespaceOwnership: NamespaceOwnership
	): NamespaceSystem =
	{
		// set up NamespaceSystem
		val minThreadCount = 1
		val maxThreadCount = 8
		// The namespace actor system is sized to between 1 and 8 threads.
		val actorSystem = FirebaseActorSystem("NamespaceSystem", minThreadCount, maxThreadCount)

		// Send triggers if the Functions emulator host is set.
		val publisherFactory = functionsHostInfo match {
			case None => GCFPublisher.noOpFactory
			case Some(functionsHostInfo) =>
				val triggerThreadPool = networking.eventLoopGroup(count = 2, name = "TriggersWorkerPool")
				val besieger = new NettyHttpBesieger(
					functionsHostInfo.qualifiedHostname,
					triggerThreadPool,
					resolver = Resolver.Default,
					retryBackoffStrategy = FibonacciBackoffStrategy,
					maxConcurrentRequests = 1024,
					sslEnabled = false,
					idleTimeout = 10.seconds)

				GCFEmulatorPublisher.factory(besieger, triggerThreadPool)
		}
		
		// The trigger queue factory and the namespace system both receive the same publisher
		// factory.
		val createTriggerQueue = PerNamespaceTriggerQueue.getFactory(publisherFactory)

		val nsSystem =
			new NamespaceActorSystem(
				actorSystem,
				hostInfo,
				namespaceOwnership,
				persistenceConfig,
				createTriggerQueue,
				publisherFactory,
				stsClient,
				crmClient,
				UnsecuredCredentialVerifier,
				LiveRuleTrackerFactory)

		// The hook is registered before the server starts, so System.exit and normal JVM exit both
		// attempt the graceful shutdown.
		addNamespaceSystemShutdownHook(nsSystem)
		nsSystem
	}

	/**
	 * The hook waits up to SHUTDOWN_TIMEOUT. A timeout is only logged, while any other exception
	 * escapes the hook thread.
	 */
	def addNamespaceSystemShutdownHook(nsSystem: NamespaceSystem): Unit =
	{
		Runtime.getRuntime.addShutdownHook(new Thread()
		{
			override def run(): Unit =
			{
				info("Attempting graceful shutdown.")
				try
				{
					nsSystem.shutdown(SHUTDOWN_TIMEOUT)
					info("Graceful shutdown complete.")
				}
				catch
				{
					case _: TimeoutException => error(s"Graceful shutdown timed out after $SHUTDOWN_TIMEOUT!")
				}
			}
		})
	}

	/**
	 * The hook delegates to Terminator.terminate with the given label and the same
	 * SHUTDOWN_TIMEOUT.
	 */
	def addThreadPoolExecutorShutdownHook(executor: ThreadPoolExecutor, label: String): Unit =
	{
		Runtime.getRuntime.addShutdownHook(new Thread()
		{
			override def run(): Unit = Terminator.terminate(executor, label, SHUTDOWN_TIMEOUT)
		})
	}

	/**
	 * This is a stub client written as a lambda. It ignores its first two arguments and derives
	 * the role from the token text itself: "viewer", "owner" and "editor" map to their roles, and
	 * any other text becomes owner.
	 */
	def createCrmClient(group: MultithreadEventLoopGroup): CloudResourceManagerClient =
		(_, _, serviceAccountToken, authVar) =>
		{
			// The expiry is one hour from now, sent in seconds; for example, 1,000,000 ms now
			// gives 4,600,000 ms, which is 4600 s.
			val expiration = System.currentTimeMillis.milliseconds + 1.hour
			var tokenRole: GCloudRole = null

			serviceAccountToken match
			{
				case "viewer" => tokenRole = GCloudViewer
				case "owner" => tokenRole = GCloudOwner
				case "editor" => tokenRole = GCloudEditor
				case _ =>
					// Only the first and last four characters are logged for tokens of 8 or more
					// characters; "abcdefghij" logs as "abcd...ghij", while a 7-character token is
					// logged whole.
					val obfuscatedToken = if (serviceAccountToken.length < 8) serviceAccountToken else serviceAccountToken.substring(0, 4) + "..." + serviceAccountToken.substring(serviceAccountToken.length - 4)
					warn(s"Received service account token $obfuscatedToken, assuming ownership.")
					tokenRole = GCloudOwner
			}

			Future.successful(GCloudToken(serviceAccountToken, tokenRole, expiration.toSeconds, authVar))
		}

	/**
	  * Instantiates all Netty resources with initialized services and begins accepting connections.
	  *
	  * @param listenInterface    The web socket address instance which to bind upon.
	  * @param handlers           The Firebase handlers responsible for request processing.
	  * @param hostInfo           Information about the Firebase instance.
	  * @param firebaseWorkerGroup The group of threads to use for parsing HTTP requests
	  * @param serverSocketClass   The ServerChannel to use for the platform
	  */
	private def runFirebase(
		listenInterface:   QualifiedHostname,
		handlers:          ServerChannelHandlers,
		hostInfo:          HostInfo,
		firebaseWorkerGroup: MultithreadEventLoopGroup,
		serverSocketClass:  ServerChannelClass
	): Unit =
	{
		val server = new ServerBootstrap
		// A single boss thread accepts connections and hands each accepted child channel to
		// firebaseWorkerGroup.
		val bossGroup = networking.eventLoopGroup(1, "NettyBossSocket")

		server.group(bossGroup, firebaseWorkerGroup)
		server.channel(serverSocketClass)
		// Receive buffers adapt between 128 bytes and 4 MiB (4,194,304 bytes), starting at 256
		// bytes.
		server.option(ChannelOption.RCVBUF_ALLOCATOR,
			new AdaptiveRecvByteBufAllocator(128, 256, 4 * 1024 * 1024))

		try
		{
			server.childHandler(new ServerChannelInitializer(handlers))
			info(s"Listening at ${listenInterface.fqdn}:${listenInterface.port}")
			// bind(...).sync() waits until the socket is bound and throws if binding fails;
			// closeFuture.sync() then parks the caller until the server channel closes.
			val future = server.bind(listenInterface.fqdn, listenInterface.port).sync()
			future.channel().closeFuture.sync()
		} catch
		{
			case x: Throwable =>
				error("Error initializing Netty Listener", x)
				System.exit(1)
		}
		finally
		{
			// Both groups are released once the server channel closes and the method returns
			// normally.
			bossGroup.shutdownGracefully()
			firebaseWorkerGroup.shutdownGracefully()
		}
	}

	/**
	  * Command line arguments for starting the emulator.
	  *
	  * @param host The host the Firebase emulator should bind.
	  * @param port The port the Firebase emulator should bind.
	  */
	case class CliOptions(
		host: String = "localhost",
		port: Int = 9000,
		functionsEmulatorHost: Option[String] = None,
		functionsEmulatorPort: Option[Int] = None)

	/**
	 * Each option copies its value into the CliOptions instance being built. Flags that are left
	 * out keep the case class defaults, localhost:9000 with no Functions emulator.
	 */
	object CliOptions extends OptionParser[CliOptions]("database-emulator")
	{
		head("firebase-database-emulator", VERSION)

		help("help")

		version("version")

		opt[String]("host")
			.text("The host that the emulator should bind.")
			.action((host, c) => c.copy(host = host))

		opt[Int]("port")
			.text("The port that the emulator should bind.")
			.action((port, c) => c.copy(port = port))

		opt[String]("functions_emulator_host")
			.text("The host of the Functions emulator")
			.action((host, c) => c.copy(functionsEmulatorHost = Some(host)))

		opt[Int]("functions_emulator_port")
			.text("The port of the Functions emulator")
			.action((port, c) => c.copy(functionsEmulatorPort = Some(port)))
	}

	/**
	 * A single dummy backend, with vnode "0" bound to the local host, backs data, cluster and
	 * quota persistence, so they all share one in-memory store.
	 */
	class TestingPersistenceConfig(localhost: Hostname) extends PersistenceConfig
	{
		private val dummyPersistence: PersistenceBackend = new DummyConfig(Map.empty, Set(VNodeBinding(vnodeFromString("0"), localhost)))
			.loadBackend(null)
			.get

		/**
		 * Only the names "data" and "default" are accepted.
		 */
		override def dataPersistenceExists(name: String): Boolean = name == "data" || name == "default"

		/**
		 * Any other name throws IllegalArgumentException without a message; both accepted names
		 * return the same data persistence.
		 */
		override def dataPersistenceFactory(persistenceBackend: String) = {
			if (!dataPersistenceExists(persistenceBackend)) {
				throw new IllegalArgumentException
			}
			dummyPersistence.getDataPersistence
		}

		override def clusterPersistence: ClusterPersistenceLayer = dummyPersistence.getClusterPersistence

		/**
		 * Metadata persistence is layered over the dummy backend's quota persistence, with
		 * NamespaceMetadataDefaults(16384) as defaults.
		 */
		override val metadataPersistence: MetadataPersistenceLayer =
			new EmulatorMetadataPersistence(dummyPersistence.getQuotaPersistence, NamespaceMetadataDefaults(16384))

		//noinspection ScalaStyle
		def vnodeHashBits = 0
	}

}
