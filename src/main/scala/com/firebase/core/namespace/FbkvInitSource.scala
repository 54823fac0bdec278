/*
 * Marks what started an fbkv initialization, each kind giving its own stat label: idle survey by
 * attempt, failover, or handoff carrying its signal.
 */
package com.firebase.core.namespace

import com.firebase.core.namespace.annealing.HandoffSignal

trait FbkvInitSource {
  def statName: String
}

object FbkvInitSource {

  case class SurveyIdle(numAttempt: Int) extends FbkvInitSource {
    /**
     * Attempts 0 and 1 get their own labels; any other value, negatives included, shares
     * survey_idle_m.
     */
    override def statName: String = numAttempt match {
      case 0 => "survey_idle"
      case 1 => "survey_idle_1"
      case _ => "survey_idle_m"
    }
  }

  object Failover extends FbkvInitSource {
    override def statName: String = "failover"
  }

  case class Handoff(signal: HandoffSignal) extends FbkvInitSource {
    override def statName = "handoff"
  }
}
