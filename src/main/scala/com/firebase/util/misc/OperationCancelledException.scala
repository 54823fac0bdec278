package com.firebase.util.misc

/**
 * Marks an exception thrown to abandon an operation that was cancelled, e.g. by shutdown.
 */
trait OperationCancelledException extends RuntimeException
