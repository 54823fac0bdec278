package com.firebase.util.timers

import java.util.TimerTask

import com.firebase.util.logging.Logging

class ExceptionSafeTimerTask(var f: (() => Unit)) extends TimerTask with Logging {

  override def run(): Unit = {
    try {
      f()
    }
    catch {
      // Catching everything keeps the Timer thread alive; an escaped exception would end it and
      // its other tasks.
      case t: Throwable => error("ExceptionSafeTimer caught exception: ", t)
    }
  }

  override def cancel(): Boolean = {
    val cancelled = super.cancel()
    // Release f so whatever it references is no longer held by this task.
    f = null
    cancelled
  }

}
