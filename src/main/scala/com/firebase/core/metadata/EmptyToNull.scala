/*
 * Jackson converter that turns a versioned optional string holding "" into None, keeping its other
 * fields, and returns every other input unchanged.
 */
package com.firebase.core.metadata

import com.fasterxml.jackson.databind.util.StdConverter

class EmptyToNull extends StdConverter[VersionedProperty[Option[String]], VersionedProperty[Option[String]]] {
  override def convert(input: VersionedProperty[Option[String]]): VersionedProperty[Option[String]] = {
    if (input.value.contains(""))
      input.copy(value = None)
    else
      input
  }
}
