package com.firebase.core.persistence

import com.firebase.util.validate.ErrorStrings

/**
 * The message is fixed from ErrorStrings; the exception takes no arguments.
 */
case class ReadResourceExhaustedException() extends RuntimeException(ErrorStrings.ERROR_MSG_DATA_SIZE_EXCEEDS_MAXIMUM) with ResourceExceededException
