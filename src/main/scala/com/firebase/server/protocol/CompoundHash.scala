/*
 * Wire form of a compound hash, with path strings under ps and hashes under hs. asMessage parses
 * every path string, then builds the data-layer CompoundHash from the parsed paths and the hashes.
 * It returns an Error if a path fails to parse or if that constructor rejects the pair.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.annotation.JsonProperty
import com.firebase.util.collections.path.Path
import com.firebase.util.data
import com.firebase.util.result

case class CompoundHash(@JsonProperty("ps") posts: List[String], @JsonProperty("hs") hashes: List[String]) {
  def asMessage: result.Result[String, data.CompoundHash] =
    for {
      paths <- result.Result.sequence(posts.map(Path(_)))
      compoundHash <- data.CompoundHash(paths, hashes)
    } yield compoundHash
}
