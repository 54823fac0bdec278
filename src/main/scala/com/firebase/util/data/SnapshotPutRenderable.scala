package com.firebase.util.data

/**
 * All the data that the server needs for a certain put operation for the provided range
 */
case class SnapshotPutRenderable(data: DataSnapshotNode) extends PutRenderable {
  /**
   * Every member delegates to data, so a null or leaf node answers for itself.
   */
  override def isEmpty: Boolean = data.isEmpty

  override def byteCount: Long = data.byteCount

  override def hash: String = data.hash
}
