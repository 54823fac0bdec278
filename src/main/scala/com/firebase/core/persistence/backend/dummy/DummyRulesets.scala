/*
 * Registers ruleset sources in memory under random UUID ids and resolves a stable and optional
 * canary id pair back to their sources. Any unknown id fails with RulesetNotFound.
 */
package com.firebase.core.persistence.backend.dummy

import java.util.UUID

import com.firebase.core.metadata.{ ByLabel, RulesetId, RulesetSource }
import com.firebase.util.result._

import scala.collection.mutable
import scala.util.{ Success, Try }

class DummyRulesets {
  import DummyRulesets.RulesetNotFound

  /**
   * Public and mutable, so callers can add or remove sources directly, bypassing createRuleset.
   */
  final val sources: mutable.Map[RulesetId, RulesetSource] = mutable.Map.empty

  def createRuleset(source: RulesetSource): RulesetId = {
    val id = UUID.randomUUID().toString
    sources.update(id, source)
    id
  }

  private def getRuleset(id: RulesetId): Try[RulesetSource] =
    sources.get(id).orError(RulesetNotFound(id)).asTry

  /**
    * Returns the source associated with the stable and the optional canary ruleset id.
    */
  def setLabels(labels: ByLabel[RulesetId]): Try[ByLabel[RulesetSource]] =
    // The stable id is looked up first; if it is missing the canary is never looked up and the
    // failure names the stable id.
    for {
      stable <- getRuleset(labels.stable)
      canary <- labels.canary match {
        case None     => Success(None)
        // A canary id that is set but not registered fails the whole call instead of giving None.
        case Some(id) => getRuleset(id).map(Some(_))
      }
    } yield ByLabel(stable, canary)
}

object DummyRulesets {
  case class RulesetNotFound(id: RulesetId)
      extends IllegalArgumentException(s"no such ruleset: $id")
}
