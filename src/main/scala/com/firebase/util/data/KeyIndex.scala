/*
 * Orders snapshots by their name alone, using the shared name ordering, and indexes every item. A
 * query bound must arrive as a string node with no tiebreaker. A missing start bound becomes the
 * minimum name and a missing end bound the maximum name. When rendering, a bound equal to that
 * minimum or maximum is left out entirely, so it round-trips back to the same default.
 */
package com.firebase.util.data

import java.nio.charset.StandardCharsets

import com.firebase.util.validate.ValidateKey
import com.firebase.util.result.{Error,Value}

/**
 * An index that deals only in String names.
 */
object KeyIndex extends IndexDefinition[String] {
  val TOO_MANY_PARAMS = Error[String]("Too many parameters for key index")
  val INVALID_KEY_TYPE = Error[String]("Provided key index type is invalid, must be string")
  def invalidQueryBound(s: String) = Error[String]("Provided query bound is not a valid key: " + s)

  override def toString = ".key"

  /**
   * Min and max names bracket every other key, so an unbounded range uses them as its endpoints.
   */
  override val minValue = NamedSnapshot.MIN_NAME
  override val maxValue = NamedSnapshot.MAX_NAME

  override def calculateIndexValue(item: NamedSnapshot) = item.name

  private val minKey = SnapshotLeafNode.ByteArrayLeaf(NamedSnapshot.MIN_NAME_BYTES, None)
  private val maxKey = SnapshotLeafNode.ByteArrayLeaf(NamedSnapshot.MAX_NAME_BYTES, None)

  override def compareCalculatedIndexValues(a: String, b: String) =
    SnapshotChildren.nameOrdering.compare(a,b)

  override def isDefinedOn(item: NamedSnapshot) = true

  override def domainToNamedSnapshot(post: String) =
    NamedSnapshot(post, SnapshotNullNode)

  /**
   * Any tiebreaker fails with TOO_MANY_PARAMS, because a key bound is a single string. A string
   * node that fails the token check gets an error naming the bad bound, and any non-string node
   * gets INVALID_KEY_TYPE.
   */
  private[data] def parseToPost(snap: DataSnapshotNode, tiebreaker: Option[String]) = tiebreaker match {
    case Some(_) => TOO_MANY_PARAMS
    case None => snap match {
      case SnapshotStringNode(`minKey`.value, _) => Value(minValue)
      case SnapshotStringNode(`maxKey`.value, _) => Value(maxValue)
      case SnapshotStringNode(n, _) if ValidateKey.isValidToken(n) => Value(fromStr(new String(n, StandardCharsets.UTF_8)))
      case SnapshotStringNode(n, _) if ValidateKey.isNotValidToken(n) => invalidQueryBound(new String(n, StandardCharsets.UTF_8))
      case _ => INVALID_KEY_TYPE
    }
  }
  /**
   * With no start value, minKey is parsed and matches its own bytes, so the result is minValue.
   */
  override def parseToStartPost(snap: Option[DataSnapshotNode], tiebreaker: Option[String]) =
    parseToPost(snap.getOrElse(minKey), tiebreaker)
  override def parseToEndPost(snap: Option[DataSnapshotNode], tiebreaker: Option[String]) =
    parseToPost(snap.getOrElse(maxKey), tiebreaker)

  /**
   * A key bound never carries a fallback key, so the second element is always None.
   */
  override def renderStartPost(post: String) = post match {
    case `minValue` => (None,None)
    case _ => (Some(SnapshotStringNode(post)), None)
  }

  override def renderEndPost(post: String) =
    post match {
      case `maxValue` => (None,None)
      case _ => (Some(SnapshotStringNode(post)), None)
    }
}
