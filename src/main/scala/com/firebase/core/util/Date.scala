/*
 * Maps a moment, given as a Twitter Time, a Clock or an Instant, to its month and year in PST; the
 * other overloads convert to Instant and delegate.
 */
package com.firebase.core.util

import java.time.{ Clock, Instant, ZoneId, ZonedDateTime }
import java.util.TimeZone

import com.twitter.util.Time

object Date {

  case class Month(month: Int, year: Int)

  private val PST: ZoneId = TimeZone.getTimeZone("PST").toZoneId
  def pstMonth(now: Time = Time.now): Month = pstMonth(Instant.ofEpochMilli(now.inMilliseconds))
  def pstMonth(clock: Clock): Month = pstMonth(clock.instant())
  def pstMonth(now: Instant): Month = {
    val dt: ZonedDateTime = ZonedDateTime.ofInstant(now, PST)
    // zero-based month (January is 0)
    val month: Int = dt.getMonthValue - 1
    val year: Int = dt.getYear
    Month(month, year)
  }

}
