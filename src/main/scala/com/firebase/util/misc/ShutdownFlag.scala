package com.firebase.util.misc

/**
 * Read by long-running work to find out that its owner is shutting down.
 */
trait ShutdownFlag {
  def isShuttingDown: Boolean
}

object ShutdownFlag {
  val NEVER: ShutdownFlag = new ShutdownFlag {
    override def isShuttingDown: Boolean = false
  }

  /**
   * The flag starts unset; calling the stopper sets it, and it stays set.
   */
  def createFlagAndStopper(): (ShutdownFlag, Unit => Unit) = {
    val flag = new ShutdownFlag {
      @volatile var isShuttingDown = false
    }
    (flag, (_: Unit) => flag.isShuttingDown = true)
  }
}
