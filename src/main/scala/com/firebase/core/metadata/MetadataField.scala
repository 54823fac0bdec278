package com.firebase.core.metadata

/**
 * Interface for reading/writing/updating a single field in a metadata type.
 *
 * @tparam T The type of the field in the metadata
 */
abstract class MetadataField[T](val name: String) {

  /**
   * Read a field from a metadata
   *
   * @param md the metadata to read from
   * @return a versioned property
   */
  def fromMetadata(md: NamespaceMetadata): VersionedProperty[T]

  /**
   * Read a field from update options.
   *
   * @param u The options to parse
   * @return the field value, or None if it's not present
   */
  def fromUpdateOptions(u: NamespaceUpdateOptions): Option[T]

  /**
   * Update the field on a specific metadata object.
   *
   * @param md The metadata to update
   * @param property the versioned value to update it with
   * @return An updated metadata
   */
  protected def updateTo(md: NamespaceMetadata, property: VersionedProperty[T]): NamespaceMetadata

  /**
   * Update the field on a specific update options object.
   *
   * @param u The options to write to
   * @param value The value to write
   * @return Updated options
   */
  def addTo(u: NamespaceUpdateOptions, value: T): NamespaceUpdateOptions

  /**
   * Update a metadata only if a property is present in the updateOptions
   *
   * @param md The metadata to update
   * @param time The time the update was received
   * @param u The options to read from
   * @return An updated metadata
   */
  def update(md: NamespaceMetadata, time: Long, u: NamespaceUpdateOptions): NamespaceMetadata = {
    // Returns md itself when u lacks the field; otherwise the value is wrapped with time and
    // applied through updateTo.
    fromUpdateOptions(u)
      .map(x => updateTo(md, new VersionedProperty(time, x)))
      .getOrElse(md)
  }

  /**
   * Copy a metadata field from a metadata directly into update options.
   *
   * @param u The options to update
   * @param md The metadata to read from
   * @return Updated options
   */
  def addToFrom(u: NamespaceUpdateOptions, md: NamespaceMetadata): NamespaceUpdateOptions =
    // Only the bare value is copied, so md's version never reaches the options; the update path
    // attaches a new time.
    addTo(u, VersionedProperty.unwrapVersion(fromMetadata(md)))

}
