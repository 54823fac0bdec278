package com.firebase.server.rest

import java.util.concurrent.ThreadLocalRandom

/**
 * Makes the child names of POSTed data: 8 characters of the creation time in milliseconds, then 12
 * random characters. The alphabet is in ASCII order and holds no character that is invalid in a
 * key, so names sort by creation time. Within one millisecond the random part is counted up by one,
 * so a later name still sorts after an earlier one.
 */
object PushIdGenerator {
  private val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"

  private[this] var lastTime = -1L
  private[this] val lastRandom = new Array[Int](12)

  def generatePushChildName(): String = synchronized {
    val now = System.currentTimeMillis()
    if (now != lastTime) {
      lastTime = now
      for (i <- lastRandom.indices) lastRandom(i) = ThreadLocalRandom.current().nextInt(CHARS.length)
    } else {
      var i = lastRandom.length - 1
      while (i >= 0 && lastRandom(i) == CHARS.length - 1) {
        lastRandom(i) = 0
        i -= 1
      }
      if (i >= 0) lastRandom(i) += 1
    }
    val time = (7 to 0 by -1).map(i => CHARS.charAt((now >>> (6 * i)).toInt & 63))
    (time ++ lastRandom.map(CHARS.charAt)).mkString
  }
}
