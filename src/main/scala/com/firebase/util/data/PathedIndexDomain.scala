/*
 * Pairs a snapshot node used as an index value with a fallback key string.
 */
package com.firebase.util.data

case class PathedIndexDomain(indexValue : DataSnapshotNode, fallbackKey : String)
