/*
 * A KeysValue variant that carries a collection of key name strings.
 */
package com.firebase.core.persistence.data

case class KeyNamesValue(names:Iterable[String]) extends KeysValue
