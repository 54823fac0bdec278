/*
 * Read-side exhaustion exception whose message is the shared request-too-long error constant.
 */
package com.firebase.core.persistence

import com.firebase.util.validate.ErrorStrings._

case class ReadDeadlineExceededException() extends RuntimeException(ERROR_MSG_REQUEST_TOO_LONG) with ReadResourceExhaustedException
