/*
 * Wire form of a query. It has optional start and end bounds, each a snapshot with a name and an
 * inclusive flag that defaults to true, plus an optional limit, viewFrom string and index name,
 * all under short JSON keys.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.JsonProperty
import com.firebase.util.data.SnapAndDepth

case class Query
(
  @JsonProperty("sp") startPost: Option[SnapAndDepth] = None,
  @JsonProperty("sn") startName: Option[String] = None,
  @JsonProperty("sin") startIsInclusive: Boolean = true,
  @JsonProperty("ep") endPost: Option[SnapAndDepth] = None,
  @JsonProperty("en") endName: Option[String] = None,
  @JsonProperty("ein") endIsInclusive: Boolean = true,
  @JsonProperty("l") limit: Option[Int] = None,
  @JsonProperty("vf") viewFrom: Option[String] = None,
  @JsonProperty("i") index: Option[String] = None
  )
