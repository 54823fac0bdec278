/*
 * A single shared exception instance carrying the query-bounds message.
 */
package com.firebase.util.validate

object InvalidQueryBoundsException
  extends Exception(ErrorStrings.ERROR_MSG_INVALID_QUERY_BOUNDS)
