package com.firebase.util.data

import com.firebase.util.collections.path.{Path, PathHelpers}
import com.firebase.util.result.{Result, Value}

object PathedIndex {
  /**
   * Compares by the value at the path first and falls back to name order only on a tie. For
   * example, two children both holding 5 and named "a" and "b" sort "a" first.
   */
  final val pathedIndexOrdering = new Ordering[PathedIndexDomain] {
    /**
     * @param a Any PathedIndexDomain
     * @param b Any other PathedIndexDomain
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second
     */
    override def compare(a: PathedIndexDomain, b: PathedIndexDomain): Int = {
      val aData = a.indexValue
      val aName = a.fallbackKey
      val bData = b.indexValue
      val bName = b.fallbackKey
      aData.compareTo(bData) match {
        case 0 => SnapshotChildren.nameOrdering.compare(aName, bName)
        case x => x
      }
    }
  }
  private val reversePathedIndexOrdering = new Ordering[PathedIndexDomain] {
    /**
     * @param a Any PathedIndexDomain
     * @param b Any other PathedIndexDomain
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second
     */
    override def compare(a: PathedIndexDomain, b: PathedIndexDomain): Int = pathedIndexOrdering.compare(b, a)
  }
}

case class PathedIndex(path: Path) extends IndexDefinition[PathedIndexDomain] {
  override def calculateIndexValue(item: NamedSnapshot): PathedIndexDomain =
    PathedIndexDomain(item.data.get(path), item.name)

  /**
   * @param a A calculated index value extracted from a NamedSnapshot
   * @param b Another calculated index value extracted from a NamedSnapshot
   * @return Negative number if a comes before b, zero if they are equal, or a positive number if a comes after b.
   */
  override def compareCalculatedIndexValues(a: PathedIndexDomain, b: PathedIndexDomain): Int = PathedIndex.pathedIndexOrdering.compare(a, b)

  // Two pathed indexes are equal when they index the same path
  override def equals(other: Any): Boolean = other match {
    // Equality depends only on the path, so PriorityIndex and ValueIndex equal any PathedIndex
    // built on the same path.
    case index: PathedIndex => path == index.path
    case _ => false
  }

  /**
   * Hashes the path alone so that it stays consistent with equals.
   */
  override def hashCode(): Int = path.hashCode()

  /**
   * @param item The item in question
   * @return True if the item should be considered in this index, or false otherwise
   */
  override def isDefinedOn(item: NamedSnapshot): Boolean = item.data.get(path).nonEmpty

  override def toString = path.toPathString

  /**
   * @param post The index-domain value for the snapshot
   * @return The generated NamedSnapshot
   */
  override def domainToNamedSnapshot(post: PathedIndexDomain): NamedSnapshot = {
    // A null value gives a bare null snapshot. Any other value is placed at path under an
    // otherwise empty tree.
    val PathedIndexDomain(node, name) = post
    if(SnapshotNullNode == node) {
      NamedSnapshot(name, SnapshotNullNode)
    } else {
      NamedSnapshot(name, new SnapshotChildrenNode(SnapshotChildren.Empty).set(path, node))
    }
  }

  /**
   * Get the index domain value that's higher than any other index domain value
   * @return The maximum value for this index
   */
  override def maxValue: PathedIndexDomain = PathedIndexDomain(SnapshotMaxNode, NamedSnapshot.MAX_NAME)

  /**
   * Get the index domain value that's lower than any other index domain value
   *
   * @return The minimum value for this index
   */
  override def minValue: PathedIndexDomain = PathedIndexDomain(SnapshotNullNode, NamedSnapshot.MIN_NAME)

  /**
   * Parse an index domain type from the wire protocol, given a pair of (indexValue,fallbackKey)
   *
   * @param snap The value to parse
   * @param tiebreaker The tiebreaker value to parse
   * @return Either the parsed index domain or a human-readable error message
   */
  override def parseToStartPost(snap: Option[DataSnapshotNode], tiebreaker: Option[String]): Result[String, PathedIndexDomain] = {
    // A missing tiebreaker defaults to MIN_NAME, so the bound admits every key with that value. A
    // missing value defaults to the null node, so with both absent the result equals minValue.
    // This never returns an error.
    val name = tiebreaker.map(convertRawFallbackKey).getOrElse(NamedSnapshot.MIN_NAME)
    val data = snap.getOrElse(SnapshotNullNode)
    Value(PathedIndexDomain(data, name))
  }

  /**
   * Parse an index domain type from the wire protocol, given a pair of (indexValue,fallbackKey)
   *
   * @param snap The value to parse
   * @param tiebreaker The tiebreaker value to parse
   * @return Either the parsed index domain or a human-readable error message
   */
  override def parseToEndPost(snap: Option[DataSnapshotNode], tiebreaker: Option[String]): Result[String, PathedIndexDomain] = {
    // Mirror of the start case. A missing key defaults to MAX_NAME and a missing value to the max
    // node, so with both absent the result equals maxValue.
    val name = tiebreaker.map(convertRawFallbackKey).getOrElse(NamedSnapshot.MAX_NAME)
    val data = snap.getOrElse(SnapshotMaxNode)
    Value(PathedIndexDomain(data, name))
  }

  /**
   * The exact extreme is omitted entirely. Otherwise the value is always sent, but the key is
   * dropped when it equals the default that parsing fills back in. For example, a start post of
   * (5, MIN_NAME) renders as (Some(5), None) and parses back to (5, MIN_NAME).
   */
  private def renderPostForWireProtocol(post: PathedIndexDomain, exemptValue: PathedIndexDomain, exemptKey: String): (Option[DataSnapshotNode], Option[String]) = post match {
    case `exemptValue` => (None, None)
    case _ =>
      val PathedIndexDomain(indexValue, fallbackKey) = post
      val fallbackKeyToRender = fallbackKey match {
        case `exemptKey` => None
        case _ => Some(fallbackKey)
      }
      (Some(indexValue), fallbackKeyToRender)
  }
  /**
   * Get a pair of (value, fallbackKey) that will encode the index correctly for the wire protocol
   * @param post The encoded index domain value
   * @return The index value and fallback key, or None,None instead if the value equals the minimum value for this index
   */
  override def renderStartPost(post: PathedIndexDomain) : (Option[DataSnapshotNode], Option[String]) = renderPostForWireProtocol(post, minValue, NamedSnapshot.MIN_NAME)
  /**
   * Get a pair of (value, fallbackKey) that will encode the index correctly for the wire protocol
   * @param post The encoded index domain value
   * @return The index value and fallback key, or None,None instead if the value equals the maximum value for this index
   */
  override def renderEndPost(post: PathedIndexDomain) : (Option[DataSnapshotNode], Option[String]) = renderPostForWireProtocol(post, maxValue, NamedSnapshot.MAX_NAME)
}
