/*
 * Read-side exhaustion exception whose message is the shared data-size error constant.
 */
package com.firebase.core.persistence

import com.firebase.util.validate.ErrorStrings._

case class ReadDataExceededException() extends RuntimeException(ERROR_MSG_DATA_SIZE_EXCEEDS_MAXIMUM) with ReadResourceExhaustedException
