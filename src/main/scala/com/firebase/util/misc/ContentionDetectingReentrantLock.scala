package com.firebase.util.misc

import java.util.concurrent.locks.ReentrantLock

import com.firebase.util.logging.Logging

/**
 * A ReentrantLock that reports each time a thread has to wait for it, with the thread holding it
 * at that moment (None if it was released in between).
 */
class ContentionDetectingReentrantLock(onContention: Option[Thread] => Unit) extends ReentrantLock {

  def apply[T](f: => T): T = {
    if (!tryLock()) {
      onContention(Option(getOwner))
      lock()
    }
    try f finally unlock()
  }
}

object ContentionDetectingReentrantLock extends Logging {

  /**
   * Logs the lock name and both threads at debug level on contention.
   */
  def threadLogging(name: String): ContentionDetectingReentrantLock =
    new ContentionDetectingReentrantLock(owner =>
      debug(s"Contention on $name: ${Thread.currentThread.getName} waits for ${owner.fold("?")(_.getName)}"))
}
