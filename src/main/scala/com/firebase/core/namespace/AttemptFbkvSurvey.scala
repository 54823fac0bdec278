/*
 * Internal message named by its attempt, e.g. attempt 2 gives attempt_fbkv_survey_2.
 */
package com.firebase.core.namespace

import MessageNames.Internal

case class AttemptFbkvSurvey(numAttempt: Int) extends InternalMessage {
  override val name = s"attempt_fbkv_survey_${numAttempt}"
  override def statName = Internal
}
