package com.firebase.core.namespace

import com.typesafe.config.ConfigFactory
import akka.actor.ActorSystem

object FirebaseActorSystem {
  /**
   * Actors select these dispatchers by name, so the strings must stay equal to the block names
   * interpolated into the config below.
   */
  val BLOCKING_NAMESPACE_OPERATION_DISPATCHER: String = "blocking-namespace-operation-dispatcher"
  val BLOCKING_IO_DISPATCHER: String = "blocking-io-dispatcher"

  /**
   * Creates the actor system underlying all Database operations.
   *
   * @param name               The name of the ActorSystem. Should be unique.
   * @param maxThreadsInPool   The max number of threads to request in the Actor System's underlying pool.
   * @param minThreadsInPool   The min number of threads to request in the Actor System's underlying pool.
   * @param ioSelectors        The number of Selector instances to register with the shared worker
   *                           that handles non-blocking I/O.
   * @param directBufferSizeKiB The size of the direct buffer maintained by Akka's I/O manager.
   *                            This buffer is distributed evenly among underlying Selectors.
   * @return An ActorSystem configured as specified.
   */
  def apply(
             name: String,
             minThreadsInPool: Int,
             maxThreadsInPool: Int,
             ioSelectors: Int = 1,
             directBufferSizeKiB: Int = 512
           ): ActorSystem = {

    // Both blocking dispatchers reuse the default dispatcher's min and max, so each pool can grow
    // to maxThreadsInPool on its own. The buffer size gets a KiB unit appended, so the default 512
    // becomes "512 KiB".
    val config = ConfigFactory.parseString(
      s"""
      akka {
        jvm-exit-on-fatal-error = off
        log-dead-letters-during-shutdown = off
        log-dead-letters = off
        loggers = ["akka.event.slf4j.Slf4jLogger"]
        actor {
          default-dispatcher {
            type = Dispatcher

            fork-join-executor {
              parallelism-min = $minThreadsInPool
              parallelism-max = $maxThreadsInPool
            }
          }

          mailbox.requirements {
            "com.firebase.core.namespace.NamespaceActorQueueSemantics" = namespace-actor-mailbox
            "com.firebase.core.namespace.profiler.ProfilerActorQueueSemantics" = profiler-actor-mailbox
          }

          default-mailbox {
            # It seems that this must be set to an unbounded queue, or else the root guardian will fail to load

            mailbox-capacity = 400000

            # Settings this to 0 means that if we ever try to insert into a full mailbox, we will immediately fail,
            # rather than blocking the underlying thread.
            mailbox-push-timeout-time = 0s
          }
        }
        io {
          tcp {
            nr-of-selectors = $ioSelectors
            direct-buffer-size = $directBufferSizeKiB KiB
          }
        }
      }

      # Dedicated dispatchers used by the Namespace Actor to mitigate thread starvation
      # TODO: Can be removed once the actor is fully async
      $BLOCKING_NAMESPACE_OPERATION_DISPATCHER {
        type = Dispatcher
        executor = "fork-join-executor"
        fork-join-executor {
          parallelism-min = $minThreadsInPool
          parallelism-max = $maxThreadsInPool
        }
      }
      $BLOCKING_IO_DISPATCHER {
        type = Dispatcher
        executor = "fork-join-executor"
        fork-join-executor {
          parallelism-min = $minThreadsInPool
          parallelism-max = $maxThreadsInPool
        }
      }

      namespace-actor-mailbox {
        mailbox-type = "com.firebase.core.namespace.NamespaceActorMailbox"
      }
      profiler-actor-mailbox {
        mailbox-type = "com.firebase.core.namespace.profiler.ProfilerActorMailbox"
        mailbox-capacity = 400000
      }
    """.stripMargin
    )

    // Akka layers its reference defaults under this config, but application.conf is not loaded
    // here, so every override must be in the string above.
    ActorSystem(name, config)
  }

  /**
   * Being an object, every throw reuses one instance, so callers can match it by reference.
   */
  object NamespaceActorShutdownInProgressException extends Exception("Namespace actor shutdown is in progress.")
}
