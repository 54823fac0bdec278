/*
 * Combines a periodic background process with `StatsReporter`, which reads summaries through a
 * replaceable listener built over the stats collection.
 */
package com.firebase.server.stats

import com.firebase.util.logging.Logging
import com.firebase.util.process.PeriodicBackgroundProcess
import com.firebase.util.stats.{StatsCollection, StatsListener, StatsSummary}
import com.twitter.util.{Duration => TwitterDuration}

abstract class StatsLogger(name: String, private val period: TwitterDuration, override val collection: StatsCollection)
  extends PeriodicBackgroundProcess(name, period)
  with StatsReporter with Logging

trait StatsReporter {

  protected def collection: StatsCollection
  /**
   * Built during trait initialization, so `collection` must already return a value then.
   */
  var listener: StatsListener = new StatsListener(collection)

  def getStatsSummary: StatsSummary = {
    listener.get
  }
}
