package com.firebase.util.data

import com.firebase.util.result._
import com.firebase.util.collections.path._

/**
 * Orders snapshots by comparing the values calculateIndexValue derives from them, so the sort
 * order and the query bounds both work in the same domain T.
 */
trait IndexDefinition[T] extends Ordering[NamedSnapshot] {

  /**
   * @param a A calculated index value extracted from a NamedSnapshot
   * @param b Another calculated index value extracted from a NamedSnapshot
   * @return Negative number if a comes before b, zero if they are equal, or a positive number if a comes after b.
   */
  def compareCalculatedIndexValues(a: T, b: T): Int

  /**
   * Parse an index domain type from the wire protocol, given a pair of (indexValue,fallbackKey)
   *
   * @param snap The value to parse
   * @param tiebreaker The tiebreaker value to parse
   * @return Either the parsed index domain or a human-readable error message
   */
  def parseToStartPost(snap: Option[DataSnapshotNode], tiebreaker: Option[String]): Result[String, T]

  /**
   * Parse an index domain type from the wire protocol, given a pair of (indexValue,fallbackKey)
   *
   * @param snap The value to parse
   * @param tiebreaker The tiebreaker value to parse
   * @return Either the parsed index domain or a human-readable error message
   */
  def parseToEndPost(snap: Option[DataSnapshotNode], tiebreaker: Option[String]): Result[String, T]

  /**
   * Get a pair of (value, fallbackKey) that will encode the index correctly for the wire protocol
   * @param post The encoded index domain value
   * @return The index value and fallback key, or None,None instead if the value equals the minimum value for this index
   */
  def renderStartPost(post: T): (Option[DataSnapshotNode], Option[String])

  /**
   * Get a pair of (value, fallbackKey) that will encode the index correctly for the wire protocol
   * @param post The encoded index domain value
   * @return The index value and fallback key, or None,None instead if the value equals the maximum value for this index
   */
  def renderEndPost(post: T): (Option[DataSnapshotNode], Option[String])

  /**
   * @param item The item in question
   * @return True if the item should be considered in this index, or false otherwise
   */
  def isDefinedOn(item: NamedSnapshot): Boolean

  /**
   * Final, so every index sorts by its calculated values and an override cannot make the sort
   * order disagree with the bounds parsed into T.
   */
  final def compare(a: NamedSnapshot, b: NamedSnapshot) = compareCalculatedIndexValues(calculateIndexValue(a), calculateIndexValue(b))
  /**
   * @param item The item being indexed
   * @return The index domain value of the item
   */
  def calculateIndexValue(item: NamedSnapshot): T

  /**
   * Builds a snapshot that holds only the item's index value, dropping the rest of its data.
   */
  def calculatedNamedSnapshot(item: NamedSnapshot) = domainToNamedSnapshot(calculateIndexValue(item))

  /**
   * Get a NamedSnapshot that represents converting the passed index post into a NamedSnapshot
   *
   * @param post The index-domain value for the snapshot
   * @return The generated NamedSnapshot
   */
  def domainToNamedSnapshot(post: T): NamedSnapshot

  /**
   * Get the index domain value that's higher than any other index domain value
   * @return The maximum value for this index
   */
  def maxValue: T
  /**
   * Get the index domain value that's lower than any other index domain value
   * @return The minimum value for this index
   */
  def minValue: T
}
object IndexDefinition {

  /**
   * The priority name, ".key" and ".value" are checked before path parsing, so these strings never
   * become a PathedIndex on a literal path.
   */
  def apply(pathString: String) : Result[String, IndexDefinition[_]] =
    if(Priority == pathString) Value(PriorityIndex)
    else if(".key" == pathString) Value(KeyIndex)
    else if(".value" == pathString) Value(ValueIndex)
    else for {
      // Any other string becomes a PathedIndex, and a parse error from Path is returned unchanged.
      path <- Path(pathString)
    } yield PathedIndex(path)
}
