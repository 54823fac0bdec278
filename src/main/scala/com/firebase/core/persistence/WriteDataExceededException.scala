/*
 * ResourceExceededException whose message is the shared write-size error constant.
 */
package com.firebase.core.persistence

import com.firebase.util.validate.ErrorStrings._

case class WriteDataExceededException() extends RuntimeException(ERROR_MSG_WRITE_SIZE_EXCEEDS_MAXIMUM) with ResourceExceededException
