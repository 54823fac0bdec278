package com.firebase.util.data

/**
 * Holds the results of constraining a data to only show what is in view
 */
case class ConstrainResult(data: DataSnapshotNode,
                      inView: List[NamedSnapshot],
                      private val relevantUpdateKeys: List[String]) {
  /**
   * Looked up in data again on every call rather than stored.
   */
  def relevantUpdates: List[NamedSnapshot] = NamedSnapshot.extract(data, relevantUpdateKeys)
}
