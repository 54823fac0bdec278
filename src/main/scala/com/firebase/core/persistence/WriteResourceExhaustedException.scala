/*
 * A write exceeded the maximum size; its message text comes from ErrorStrings.
 */
package com.firebase.core.persistence

import com.firebase.util.validate.ErrorStrings

case class WriteResourceExhaustedException() extends RuntimeException(ErrorStrings.ERROR_MSG_WRITE_SIZE_EXCEEDS_MAXIMUM) with ResourceExceededException
