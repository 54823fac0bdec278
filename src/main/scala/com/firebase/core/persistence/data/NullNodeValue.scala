/*
 * KeysValue for no keys, returned by KeysValue.apply for an empty collection.
 */
package com.firebase.core.persistence.data

case object NullNodeValue extends KeysValue
