/*
 * Serves management HTTP requests by choosing one of three RestRouter tables from the request
 * method (GET, POST or PATCH) and handing the routed Future to handleRestHttpResponse on the
 * writer's execution context. The GET routes report version, flag, stats and hash data, the POST
 * routes trigger garbage collections and annealing reloads or handoffs, and the PATCH route
 * changes experiment flags. Every handler reads the shared nsSystem or the process-wide Stats and
 * flag registries. For a handoff, the reload for the version in the cluster-version header has to
 * finish before any signal is sent.
 */
package com.firebase.server.management

import java.lang.management.ManagementFactory
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

import com.firebase.core.namespace.annealing._
import com.firebase.core.namespace.cluster._
import com.firebase.core.namespace.{AnnealingHandoff, OperationResult, SuperUserEnvelope}
import com.firebase.core.persistence.JsonPersistenceConfig
import com.firebase.core.stats.{GlobalStats, NamespaceStats}
import com.firebase.core.util.Hostname
import com.firebase.core.version.Version
import com.firebase.server.response.messages.CustomHeaders
import com.firebase.server.rest._
import com.firebase.server.router.decoder.ManagementRequest
import com.firebase.server.router.{PipelinedChannelHandler, PipelinedChannelWriter}
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.logging.Logging
import com.firebase.util.misc.{ExperimentFlags, FeatureFlags}
import com.firebase.util.result._
import com.firebase.util.stats.Stats
import com.firebase.util.timers.TaskScheduler
import com.twitter.conversions.StorageUnitOps._
import io.netty.handler.codec.http.{HttpResponseStatus, HttpMethod => HM}
import io.netty.util.CharsetUtil

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}

class ServerManagementHandler(nsSystem: AnnealingNamespaceSystem)
  extends PipelinedChannelHandler[ManagementRequest]
  with Logging {

  // Stats
  override def statsName = "server_management"

  private[this] val getServerInfo = new ManagementRouteHandler {
    override def handle(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestSuccess] = {
      // Only a JSON persistence config yields data here, namely the key set of its dataPersistence
      // map; any other config reports the literal "???".
      val dataPersistence = nsSystem.persistenceConfig match {
        case json: JsonPersistenceConfig => json.dataPersistence.keySet
        case _                           => "???"
      }
      HandlerResult.resultToFutureResult(
        RestSuccess(Version.props ++
          Map("DataPersistence" -> dataPersistence,
              "Experiments" -> ExperimentFlags.summary,
              "Feature-Flags" -> FeatureFlags.summary())))
    }
  }

  private[this] val getGlobalStats = new ManagementRouteHandler {
    override def handle(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestSuccess] = {
      // Option.get throws NoSuchElementException when either collection is not registered, before
      // any Future is built.
      val globalStats   = Stats.get(GlobalStats.COLLECTION_NAME).get
      val globalMetrics = Stats.get(GlobalStats.METRICS_COLLECTION_NAME).get

      // Only the "metrics" entry of the metrics collection is merged, and because ++ is
      // right-biased it replaces a "metrics" key from globalStats.
      HandlerResult.resultToFutureResult(
        RestSuccess(globalStats.toMap ++ globalMetrics.toMap.filterKeys(_ == "metrics")))
    }
  }

  private[this] val getNamespaceStats = new ManagementRouteHandler {
    override def handle(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestSuccess] =
      HandlerResult.resultToFutureResult(
        RestSuccess(Stats.get(NamespaceStats.COLLECTION_NAME).get.toMap))
  }

  private[this] val getClusterHash = new ManagementRouteHandler {
    override def handle(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestSuccess] =
      HandlerResult.resultToFutureResult(RestSuccess(nsSystem.clusterHash))
  }

  private[this] val getVNodeMappingHash = new ManagementRouteHandler {
    override def handle(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestSuccess] =
      HandlerResult.resultToFutureResult(RestSuccess(nsSystem.vnodeMappingHash))
  }

  private[this] val getOverridesMappingHash = new ManagementRouteHandler {
    override def handle(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestSuccess] =
      HandlerResult.resultToFutureResult(RestSuccess(nsSystem.overridesMappingHash))
  }

  /**
   * Maps the path name of a GET request to its handler.
   */
  private[this] val getHandlers = RestRouter(
    0,
    "serverInfo"           -> getServerInfo,
    "namespaceStats"       -> getNamespaceStats,
    "globalStats"          -> getGlobalStats,
    "clusterHash"          -> getClusterHash,
    "vnodeMappingHash"     -> getVNodeMappingHash,
    "overridesMappingHash" -> getOverridesMappingHash
  )

  /**
   * Each step of the for-comprehension stops at the first error, so a bad body, a missing vnode
   * and a missing owner each give their own BadRequest. For example {"vnode":"v1","owner":"h1"}
   * yields VNodeBinding("v1", Hostname("h1")).
   */
  def parseVNodePayload(payload: String): Result[RestError, VNodeBinding] =
    for {
      asMap    <- TryConversion(REST_ENCODER.parse[Map[String, String]](payload))
                    .orError(RestError.BadRequest.withMessage("Failed to parse payload"))
      vnode    <- asMap
                    .get("vnode")
                    .orError(RestError.BadRequest.withMessage("Missing vnode"))
      newOwner <- asMap
                    .get("owner")
                    .orError(RestError.BadRequest.withMessage("Missing owner"))
    } yield VNodeBinding(vnode, new Hostname(newOwner))

  /**
   * Keeps allocating until Eden usage goes down, which shows a young collection ran, and then
   * checks whether old-generation usage fell as well.
   */
  private[this] val forceYoungGc = new ManagementRouteHandler {
    override def handle(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestSuccess] = {
      // Allocation unit used to fill the young generation
      case class HeapFiller()

      // Looks up the memory pool by its exact name and returns its used bytes, throwing if the
      // pool is absent or has no usage data.
      def getHeapSize(generation: String): Long = {
        import scala.collection.JavaConverters._
        val pool = ManagementFactory.getMemoryPoolMXBeans.asScala
          .find(_.getName == generation)
          .getOrElse({
            throw new Exception(s"Cannot query JVM for $generation size")
          })
        Option(pool.getUsage)
          .map(_.getUsed)
          .getOrElse({
            throw new Exception(s"Cannot query JVM for $generation size")
          })
      }

      // NOTE: not portable across collectors
      val youngGenName = "G1 Eden Space"
      // These names exist only under G1; with any other collector getHeapSize throws and no
      // response value is produced.
      val oldGenName   = "G1 Old Gen"

      // See if collecting young gen causes old gen to be GCed
      val oldGenSize = getHeapSize(oldGenName)

      // Consume memory until we GC
      var previousSize = getHeapSize(youngGenName)
      var currentSize  = previousSize
      // The loop runs while usage holds or grows; a drop means a collection freed Eden. For
      // example, readings of 100MB, 104MB and then 8MB end the loop.
      while (previousSize <= currentSize) {
        // 4L.kilobytes.bytes.toInt is 4096, so each pass builds a 4096-element array of new
        // HeapFiller objects and drops it at once, filling Eden.
        Array.fill(4L.kilobytes.bytes.toInt)(HeapFiller())
        previousSize = currentSize
        currentSize = getHeapSize(youngGenName)
      }

      // If we decreased old gen space we likely did a mixed GC
      val resp = if (oldGenSize > getHeapSize(oldGenName)) {
        "WARNING! Mixed/Full GC detected"
      } else {
        "ok"
      }

      HandlerResult.resultToFutureResult(
        RestSuccess(resp)
      )
    }
  }

  private[this] val forceFullGc = new ManagementRouteHandler {
    override def handle(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestSuccess] =
      HandlerResult.resultToFutureResult({
        // System.gc only asks the JVM for a collection, so "ok" is returned whether or not one
        // ran.
        System.gc(); RestSuccess("ok")
      })
  }

  private[this] val annealingReload: ManagementRouteHandler = new ManagementRouteHandler {
    // Waits at most 5 seconds for the reload. On timeout it returns the current reloadStatus
    // instead of failing, while any other failure passes through unchanged.
    private def awaitReload(reloadFut: Future[ReloadStatus])(implicit context: ExecutionContext): Future[ReloadStatus] =
      TaskScheduler
        .timeout(reloadFut,
                 new TimeoutException("Timed out while waiting 5s for reload"),
                 5.seconds)(context)
        .recoverWith {
          case _: TimeoutException =>
            nsSystem.annealingSystem.reloadStatus
        }(context)

    override def handle(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestHttpResult] =
      // The cluster-version header is required, and a non-integer value makes toInt throw
      // NumberFormatException.
      Option(msg.request.headers().get(CustomHeaders.X_FIREBASE_CLUSTER_VERSION)) match {
        case None =>
          Future.successful(
            RestError.BadRequest.withMessage("Missing cluster version")
          )
        case Some(version) =>
          for {
            // reloadFut yields a Future whose value is itself the Future of the reload status, so
            // the outer one is awaited first and the inner one is then bounded by awaitReload.
            statusFut <- nsSystem.annealingSystem.reloadFut(version.toInt)
            status    <- awaitReload(statusFut)
          } yield RestSuccess(HttpResponseStatus.OK, status)
      }
  }

  private[this] val annealingHandoff: ManagementRouteHandler = new ManagementRouteHandler {
    // Succeeds only when the namespace is owned locally with a bundle. The signal goes to the
    // bundle queue as a SuperUserEnvelope, and any reply other than DEFAULT_SUCCESS becomes a
    // failed Future.
    private def handleSingleHandoff(ns: String, signal: HandoffSignal)(implicit context: ExecutionContext): Future[Unit] =
      nsSystem.getOwner(ns).flatMap {
        case LocalRequest(_, Some(bundle)) =>
          bundle.queue
            .send(SuperUserEnvelope(AnnealingHandoff(signal)))
            .flatMap {
              case OperationResult.DEFAULT_SUCCESS =>
                Future.unit
              case other =>
                Future.failed(
                  new RuntimeException(
                    s"$ns responded to handoff ($signal) with $other"))
            }
        case other =>
          Future.failed(new IllegalStateException(s"$ns is not local: $other"))
      }

    // A body that cannot be parsed gives a BadRequest. Otherwise every signal is dispatched at
    // once and the reply is built from two counters shared by the callbacks.
    private def handleBatchHandoff(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestHttpResult] = {
      JSONEncoder.RAW
        .parse[HandoffSignalRequest](
          msg.request.content().toString(CharsetUtil.UTF_8)) match {
        case Failure(e) =>
          Future.successful(
            RestError.BadRequest
              .withMessage(s"cannot parse handoffSignal body: ${e.getMessage}"))

        case Success(req) =>
          val prom    = Promise[RestHttpResult]
          val size    = req.signals.size
          val numLeft = new AtomicInteger(size)
          val unack   = new AtomicInteger(0)

          // Can be called both by the last completion callback and by the timer, but trySuccess
          // keeps only the first response; the log line is still written on every call.
          def ack {
            val resp = HandoffSignalResponse(unack.get, numLeft.get)
            // The response comes only from the unacked and numLeft counters read at the moment ack
            // runs.
            if (resp.timedout) {
              warn(
                s"handoff signals timed out: ${resp.hang}/$size still hang, ${resp.unacked} unacked")
            } else {
              info(s"handoff signals completed: ${resp.unacked}/$size unacked")
            }
            prom.trySuccess(RestSuccess(resp))
          }

          // An empty signal map would never reach the zero countdown, so it is answered straight
          // away with zero counts.
          if (size == 0) {
            ack
          }
          for ((ns, signal) <- req.signals) {
            handleSingleHandoff(ns, signal).onComplete(res => {
              res match {
                case Failure(e) =>
                  error(s"failed to process handoff signal for $ns $signal",
                        e)
                  // A failed signal counts as unacked but still falls through to the countdown, so
                  // one failure cannot hold up the batch.
                  unack.incrementAndGet()
                case Success(_) =>
              }
              // Only the callback that moves numLeft from 1 to 0 sees zero, so exactly one
              // completion path calls ack.
              if (numLeft.decrementAndGet() == 0) ack
            })
          }
          // set a timer for FeatureFlags.HandoffTimeoutSeconds; if it fires, report the signals still pending.
          TaskScheduler.schedule({ () => ack }, FeatureFlags.HandoffTimeoutSeconds.value.seconds)(context)
          prom.future
      }
    }

    override def handle(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestHttpResult] =
      Option(msg.request.headers().get(CustomHeaders.X_FIREBASE_CLUSTER_VERSION)) match {
        case None =>
          Future.successful(
            RestError.BadRequest.withMessage("Missing cluster version")
          )
        case Some(version) =>
          for {
            // Only the outer reload Future is awaited and its value is ignored; the signals are
            // sent after it completes.
            _   <- nsSystem.annealingSystem.reloadFut(version.toInt)
            res <- handleBatchHandoff(msg)
          } yield res
      }
  }

  /**
   * Maps the path name of a POST request to its handler.
   */
  private[this] val postHandlers = RestRouter(
    0,
    "youngGc"         -> forceYoungGc,
    "fullGc"          -> forceFullGc,
    "annealingReload" -> annealingReload,
    "handoffSignal"   -> annealingHandoff
  )

  private[this] val setExperiments: ManagementRouteHandler = new ManagementRouteHandler {
    override def handle(msg: ManagementRequest)(implicit context: ExecutionContext): Future[RestHttpResult] = {
      val payload = msg.request.content().toString(CharsetUtil.UTF_8)

      HandlerResult.resultToFutureResult(
        Result
          .merge[RestHttpResult, RestError, RestSuccess](
            for {
              // Result.merge turns either branch into a RestHttpResult, so a parse or flag error
              // is sent back as the RestError itself.
              parsedPayload <- TryConversion(REST_ENCODER.parse[Map[String, Any]](payload))
                .orError(RestError.BadRequest.withMessage("Failed to parse payload"))
              // Each name is looked up before any flag is set, so an unknown name rejects the
              // whole request and no flag changes.
              flagsToSet <- Result.sequence(parsedPayload.map {
                case (name, newValue) =>
                  val flag = OptionConversion(
                    ExperimentFlags.lookup(name)
                  ).orError(
                    RestError.BadRequest.withMessage(s"Unknown experiment flag: $name")
                  )
                  flag.map((_, newValue))
              })
              // map on the parsed Map is strict, so every set is attempted before sequencing. If
              // one value is rejected, flags set earlier in the same request keep their new
              // values.
              _ <- Result.sequence(flagsToSet.map {
                case (flag, newValue) =>
                  TryConversion(Try(flag.set(newValue))).mapError(e => {
                    RestError.BadRequest
                      .withMessage(s"Cannot set value for ${flag.name} to $newValue: $e")
                  }).map(_ => ())
              })
            } yield RestSuccess(ExperimentFlags.summary)
          )
      )
    }
  }

  private[this] val patchHandlers = RestRouter(
    0,
    "experiments" -> setExperiments
  )

  /**
   * Every routed Future, successful or failed, goes to handleRestHttpResponse on the writer's
   * execution context. Any other HTTP method is answered directly with BadRequest.
   */
  override def handleMessage(msg: ManagementRequest, writer: PipelinedChannelWriter): Unit = {
    implicit val ctx = writer.executionContext

    msg.request.getMethod match {
      case HM.GET   => getHandlers.route(msg, msg.path).onComplete(handleRestHttpResponse(msg, writer, _))
      case HM.POST  => postHandlers.route(msg, msg.path).onComplete(handleRestHttpResponse(msg, writer, _))
      case HM.PATCH => patchHandlers.route(msg, msg.path).onComplete(handleRestHttpResponse(msg, writer, _))
      case _ =>
        handleRestHttpResponse(msg, writer, Success(RestError.BadRequest))
    }
  }
}
