/*
 * Ruleset labels are parsed from their exact lowercase names into a Result, and a label-keyed map
 * becomes a pair with a required stable value and an optional canary value. The file also holds a
 * marker trait for propagatable fields, string aliases and session length bounds in seconds.
 */
package com.firebase.core

import com.firebase.macros.Enumerator
import com.firebase.util.result.{ Result, Value }

package object metadata {

  sealed abstract class RulesetLabel(val name: String)
  object RulesetLabel extends Enumerator[RulesetLabel] {
    case object Stable extends RulesetLabel("stable")
    case object Canary extends RulesetLabel("canary")

    private val all: Seq[RulesetLabel] = IndexedSeq(Stable, Canary)

    def parse(str: String): Result[String, RulesetLabel] = {
      import com.firebase.util.result._
      // Matching is exact and case-sensitive, so "Stable" gives the error "invalid ruleset label:
      // Stable".
      all.find(_.name == str).orError(s"invalid ruleset label: $str")
    }

    def parseOpt(opt: Option[String]): Result[String, Option[RulesetLabel]] = opt match {
      case None      => Value(None)
      case Some(str) => parse(str).map(Some(_))
    }
  }

  case class ByLabel[T](stable: T, canary: Option[T])
  object ByLabel {
    def fromMap[T](map: Map[RulesetLabel, T]): Option[ByLabel[T]] = {
      import RulesetLabel.{ Canary, Stable }
      // With no Stable entry the result is None, even when a Canary entry exists.
      map.get(Stable).map(ByLabel(_, map.get(Canary)))
    }
  }

  /**
   * Marks a metadata field whose new value may be propagated to a running namespace.
   */
  trait CanBePropagated

  type Secret = String
  type RulesetId = String
  type RulesetSource = String

  val MIN_SESSION_LENGTH = 1L // 1 second
  val DEFAULT_SESSION_LENGTH = 86400L // 24 hours in seconds
  val MAX_SESSION_LENGTH = 315360000L // 10 years in seconds

}
