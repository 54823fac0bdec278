/*
 * Shuts down a set of actors or a thread pool within a time limit, logging what is left while it
 * waits. For actors, terminate starts a Terminator actor, asks it to stop and watch each actor,
 * and sends it ReportProgress every second until the ask completes or times out. The actor replies
 * once every watched actor has sent Terminated. For an executor, terminate calls shutdown, then
 * waits in slices and returns a Result.
 */
package com.firebase.core.namespace

import java.util.concurrent.{ThreadPoolExecutor, TimeUnit}

import akka.actor.{ActorRef, _}
import akka.pattern.ask
import akka.util.Timeout
import com.firebase.util.logging.Logging
import com.firebase.util.result.{Error, Result, Value}

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.Await
import scala.language.postfixOps

object Terminator extends Logging {

  private val REPORT_INTERVAL = 1 seconds

  def terminate(system: ActorSystem, actors: Iterable[ActorRef], shutdownTimeout: FiniteDuration) = {
    val terminator = system.actorOf(Props(classOf[Terminator], system))
    implicit val context = system.dispatcher
    implicit val timeout = Timeout(shutdownTimeout)
    if(actors.nonEmpty) {
      val done = terminator ? Terminate(actors)
      val progress = system.scheduler.scheduleAtFixedRate(0 seconds, REPORT_INTERVAL, terminator, ReportProgress)
      // The finally block cancels the progress ticks and stops the helper actor even if the wait
      // throws.
      try {
        Await.ready(done, shutdownTimeout)
      } finally {
        progress.cancel()
        system.stop(terminator)
      }
    }
  }

  def terminate(executor: ThreadPoolExecutor,
                label: String,
                timeout: FiniteDuration,
                reportInterval: FiniteDuration = REPORT_INTERVAL): Result[OperationFailure, OperationSuccess] = {
    info( s"Attempting $label graceful shutdown.")
    executor.shutdown()
    var timeoutRemaining = timeout
    try {
      // Wait in slices of reportInterval so progress can be logged between them.
      while (timeoutRemaining > Duration.Zero && !executor.isTerminated) {
        // A timeout of 2.5s with a 1s interval waits for 1s, 1s and then 0.5s, after which the
        // remaining time is -0.5s and the loop ends.
        if(!executor.awaitTermination(timeoutRemaining.min(reportInterval).toMillis, TimeUnit.MILLISECONDS)) {
          info( s"${executor.getActiveCount} tasks of $label left.")
          timeoutRemaining -= reportInterval
        }
      }
      if(executor.isTerminated) {
        info(s"Graceful shutdown of $label completed.")
        Value(OperationResult.DEFAULT_SUCCESS)
      } else {
        Error(new InternalError(s"Graceful shutdown of $label timed out after $timeout!"))
      }
    } catch {
      // Interruption becomes an error Result, and the executor stays shut down.
      case e: InterruptedException =>
        Error(new InternalError(s"Graceful shutdown of $label aborted"))
    }
  }

  case class Terminate(actors: Iterable[ActorRef])
  case object ReportProgress

  class Terminator(system: ActorSystem) extends Actor with Logging {

    var terminateSender: Option[ActorRef] = None
    val actorsPending = mutable.Set[ActorRef]()

    override def receive: Receive = {
      case Terminate(actors) =>
        // Only one sender can be stored for the reply, so a second Terminate fails this assertion.
        assert(terminateSender.isEmpty, "Terminator can only Terminate once.")
        terminateSender = Some(sender())
        for(actor <- actors) {
          // Watching each actor before stopping it makes sure a Terminated message arrives for it.
          context.watch(actor)
          system.stop(actor)
          actorsPending += actor
        }
      case ReportProgress =>
        val actorsLeft = actorsPending.map(_.path.name).mkString(", ")
        info(s"${actorsPending.size} actors left to terminate: $actorsLeft")
      case Terminated(actor) =>
        actorsPending -= actor
        if(actorsPending.isEmpty) {
          // This reply completes the ask future in terminate.
          terminateSender.map(_ ! Unit)
        }
    }
  }
}
