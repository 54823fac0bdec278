/*
 * Query bound made of an index value of any domain plus a flag saying whether that value is
 * inclusive.
 */
package com.firebase.util.data

case class QueryBound[IndexDomain](val indexValue : IndexDomain, val isInclusive : Boolean)
