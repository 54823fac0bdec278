/*
 * Records failed keys with a retry deadline and reports whether a key may be tried again. Expired
 * entries are removed only when ok checks them.
 */
package com.firebase.util.collections

trait RetryTracker {
  def retryTime: Long

  def now: Long

  protected val expiryMap = new ConcurrentHashMap[String, Long]

  def fail(key: String): Unit = {
    expiryMap.put(key, retryTime)
  }

  def ok(key: String): Boolean = {
    expiryMap.get(key) match {
      case Some(t) if (t > now) => false
      case Some(t) => {
        expiryMap.remove(key, t)
        true
      }
      case _ => true
    }
  }
}

object RetryTracker {
  def empty: RetryTracker = new SimpleImpl

  class SimpleImpl extends RetryTracker {
    override def now: Long = System.currentTimeMillis()

    /**
     * A fail at 1000 ms stores 31000, so ok returns false until now reaches 31000.
     */
    override def retryTime: Long = now + (1000 * 30) // 30 s
  }

}
