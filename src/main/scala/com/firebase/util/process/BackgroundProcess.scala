package com.firebase.util.process

import com.firebase.util.logging.Logging

/**
 * A daemon thread that calls runLoop over and over until shut down. An exception from runLoop is
 * logged and the loop goes on.
 */
abstract class BackgroundProcess(name: String, interruptable: Boolean) extends Thread(name) with Logging {
  setDaemon(true)

  @volatile private var running = true

  def runLoop(): Unit

  final override def run(): Unit = {
    while (running) {
      try {
        runLoop()
      } catch {
        case _: InterruptedException if !running =>
        case t: Throwable => error(s"Background process $name failed", t)
      }
    }
  }

  /**
   * Stops after the current runLoop, interrupting it first if the process is interruptable, and
   * waits for the thread to end.
   */
  def shutdown(): Unit = {
    running = false
    if (interruptable) interrupt()
    join()
  }
}
